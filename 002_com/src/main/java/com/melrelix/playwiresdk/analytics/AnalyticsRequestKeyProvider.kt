/*
 * Contract for producing a fresh key for each analytics request.
 */
package com.melrelix.playwiresdk.analytics

interface AnalyticsRequestKeyProvider {
    fun newRequestKey(): AnalyticsRequestKey
}
