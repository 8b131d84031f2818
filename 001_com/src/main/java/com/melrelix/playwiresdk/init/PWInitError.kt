/*
 * Defines a closed set of initialization failure exceptions, each carrying its own message, so a
 * when over them can cover every case.
 */
package com.melrelix.playwiresdk.init

sealed class PWInitError(message: String, cause: Throwable? = null) : Exception(message, cause) {

    class InitStarted : PWInitError("Playwire SDK is currently initializing.")
    class InitDone : PWInitError("Playwire SDK is already initialized.")
    class ConfigLoadFailed : PWInitError("Playwire SDK failed to load the remote configuration file.")
    class ConfigParseFailed : PWInitError("Playwire SDK downloaded the configuration, but the data was malformed.")
    /**
     * Uses "Unknown error" when the cause or its localized message is null, and still passes the
     * cause to Exception so its stack trace is kept.
     */
    class InitFailed(val underlyingError: Throwable?) : PWInitError(
        "Playwire SDK initialization failed: ${underlyingError?.localizedMessage ?: "Unknown error"}",
        underlyingError
    )
}
