/*
 * Catalogue of ad-operation errors: each constant carries a numeric code, a camelCase name and a
 * default message, which PWAdError uses as its exception message, its name property and the code
 * printed by toString.
 */
package com.melrelix.playwiresdk.ads

/**
 * Enum representing the specific error cases encountered during ad operations.
 */
enum class PWAdErrorCode(val rawValue: Int, val camelCaseName: String, val defaultMessage: String) {
    /**
     * Raw values run consecutively from 1000 for UNKNOWN to 1009 for PRECONDITION_FAILED, one per
     * constant.
     */
    UNKNOWN(1000, "unknown", "An unknown error occurred while loading or displaying the ad."),
    NO_FILL(1001, "noFill", "The ad request was successful, but no ads were available."),
    INVALID_REQUEST(1002, "invalidRequest", "The ad request was invalid, malformed, or missing critical identifiers."),
    NETWORK_ERROR(1003, "networkError", "The ad request failed due to a network connection issue."),
    TIMEOUT(1004, "timeout", "The ad request timed out."),
    SERVER_ERROR(1005, "serverError", "The ad server experienced a failure processing the request."),
    INTERNAL_ERROR(1006, "internalError", "An internal SDK error occurred."),
    DISPLAY_ERROR(1007, "displayError", "The ad failed to display, was already shown, or is not ready."),
    MEDIATION_ERROR(1008, "mediationError", "An error occurred with a mediation adapter or its data."),
    PRECONDITION_FAILED(1009, "preconditionFailed", "A precondition validation failure occurred.")
}
