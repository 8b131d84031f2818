package com.melrelix.playwiresdk.networks.applovin

import com.applovin.mediation.MaxError
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.PWAdErrorCode
import com.melrelix.playwiresdk.ads.PWAdNetworkType

/**
 * AppLovin-specific error handling utilities.
 * Converts MaxError to PWAdError with full error chain info.
 */

fun MaxError.toPWAdError(): PWAdError {
    // Metadata always carries network, raw code and message; mediated fields are added only when
    // set.
    return PWAdError(
        code = mapMaxErrorCode(this.code),
        metadata = buildMap<String, Any> {
            put("network", PWAdNetworkType.APP_LOVIN.serverName)
            put("errorCode", this@toPWAdError.code)
            put("errorMessage", this@toPWAdError.message)
            // A mediated code of 0 or an empty mediated message counts as absent and is omitted.
            this@toPWAdError.mediatedNetworkErrorCode.takeIf { it != 0 }?.let {
                put("mediatedNetworkErrorCode", it)
            }
            this@toPWAdError.mediatedNetworkErrorMessage?.takeIf { it.isNotEmpty() }?.let {
                put("mediatedNetworkErrorMessage", it)
            }
        }
    )
}

/**
 * Map AppLovin error codes to PlayWire error codes
 */
private fun mapMaxErrorCode(code: Int): PWAdErrorCode {
    // Any code not listed here, including -1, maps to UNKNOWN.
    return when (code) {
        // No fill / no ads available
        204,
        -5001 -> PWAdErrorCode.NO_FILL

        // Network errors
        -1009,
        -1000 -> PWAdErrorCode.NETWORK_ERROR

        // Timeout
        -1001 -> PWAdErrorCode.TIMEOUT

        // Invalid request
        -5201,
        -5603 -> PWAdErrorCode.INVALID_REQUEST

        // Display errors
        -23,
        -24,
        -25,
        -4205,
        -5205 -> PWAdErrorCode.DISPLAY_ERROR

        -5209 ->
            PWAdErrorCode.INTERNAL_ERROR

        // Unknown
        -1 -> PWAdErrorCode.UNKNOWN

        else -> PWAdErrorCode.UNKNOWN
    }
}
