/*
 * Turns a Google Mobile Ads AdError into the SDK's PWAdError. A LoadAdError is mapped through the
 * load-code table, and any other AdError goes through the full-screen display table. The raw code,
 * message and domain, plus the GAM network name, are kept in an info map.
 */
package com.melrelix.playwiresdk.networks.gam

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.PWAdErrorCode
import com.melrelix.playwiresdk.ads.PWAdNetworkType

/**
 * Convert GAM AdError to PW AdError
 */
internal fun AdError.toPWAdError(): PWAdError {
    val errorCode = when (this) {
        is LoadAdError -> mapGAMLoadErrorCode(code)
        else -> mapGAMDisplayErrorCode(code)
    }
    val info = mutableMapOf<String, Any>(
        "network" to PWAdNetworkType.GAM.serverName,
        "errorCode" to code,
        "errorMessage" to message,
        "errorDomain" to domain
    )
    // The cause is only present for some errors; when it is set, its message and code are added
    // under the underlying keys.
    cause?.let { cause ->
        info["underlyingErrorMessage"] = cause.message
        info["underlyingErrorCode"] = cause.code
    }
    return PWAdError(errorCode, info)
}

private fun mapGAMLoadErrorCode(code: Int): PWAdErrorCode {
    return when (code) {
        AdRequest.ERROR_CODE_NETWORK_ERROR -> PWAdErrorCode.NETWORK_ERROR
        AdRequest.ERROR_CODE_NO_FILL,
        AdRequest.ERROR_CODE_MEDIATION_NO_FILL -> PWAdErrorCode.NO_FILL
        AdRequest.ERROR_CODE_INVALID_REQUEST,
        AdRequest.ERROR_CODE_INVALID_AD_STRING,
        AdRequest.ERROR_CODE_REQUEST_ID_MISMATCH,
        AdRequest.ERROR_CODE_APP_ID_MISMATCH -> PWAdErrorCode.INVALID_REQUEST
        AdRequest.ERROR_CODE_INTERNAL_ERROR -> PWAdErrorCode.INTERNAL_ERROR
        else -> PWAdErrorCode.UNKNOWN
    }
}

// Error codes reported when showing a full screen ad
private fun mapGAMDisplayErrorCode(code: Int): PWAdErrorCode {
    // Raw integer codes are compared directly, and any code not listed here, including a negative
    // one, maps to UNKNOWN.
    return when (code) {
        1,
        2,
        3 -> PWAdErrorCode.DISPLAY_ERROR
        4 -> PWAdErrorCode.MEDIATION_ERROR
        0 -> PWAdErrorCode.INTERNAL_ERROR
        else -> PWAdErrorCode.UNKNOWN
    }
}
