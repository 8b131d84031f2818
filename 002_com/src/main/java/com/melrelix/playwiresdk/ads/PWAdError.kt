package com.melrelix.playwiresdk.ads

/**
 * An enum-based error encountered during ad operations within the Playwire SDK.
 */
class PWAdError(
    val code: PWAdErrorCode,
    val metadata: Map<String, Any> = emptyMap()
) : Exception(code.defaultMessage) {

    /** Programmatic identifier in camelCase */
    val name: String
        get() = code.camelCaseName

    /**
     * The message comes from code.defaultMessage via the Exception constructor. Example:
     * PWAdError(name: "noFill", code: 1001, ...).
     */
    override fun toString(): String {
        return "PWAdError(name: \"$name\", code: ${code.rawValue}, message: \"$message\", metadata: $metadata)"
    }
}
