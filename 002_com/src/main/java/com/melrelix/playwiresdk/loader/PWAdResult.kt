/*
 * Carries one ad network's load outcome: either the loaded ad or the error.
 */
package com.melrelix.playwiresdk.loader

import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.PWAdError

internal sealed class PWAdResult {
    data class Success(val ad: PWAd) : PWAdResult()

    data class Failure(val error: PWAdError) : PWAdResult()
}
