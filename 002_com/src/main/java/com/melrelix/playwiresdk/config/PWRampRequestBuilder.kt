package com.melrelix.playwiresdk.config

import android.net.Uri
import java.net.URL

/**
 * Builds the Player Setting File (config json) URL from the
 * [config.playwire.com](https://config.playwire.com) endpoint.
 *
 * URL composition:
 *   https://config.playwire.com/{publisherId}/apps/{appId}/config.json
 */
internal class PWRampRequestBuilder(
    private val publisherId: String,
    private val appId: String,
    private val environment: PWConfigFileMetadata.RampEnvironment
) : PWHttpDataUrlRequestBuilderInterface {

    /**
     * Path values go in through appendEncodedPath and are not percent-encoded, so a "/" inside
     * publisherId or appId adds extra path segments.
     */
    override fun makeConfigFileURL(): URL {
        // Exhaustive over the environments, so a new environment will not compile until it gets a
        // host here.
        val baseUrlString = when (environment) {
            PWConfigFileMetadata.RampEnvironment.Staging -> "https://config.stg.playwire.com"
            PWConfigFileMetadata.RampEnvironment.Production -> "https://config.playwire.com"
        }

        // Build the URL using Android Uri
        val url = Uri.parse(baseUrlString)
            .buildUpon()
            .appendEncodedPath(publisherId)
            .appendEncodedPath("apps")
            .appendEncodedPath(appId)
            .appendEncodedPath("config.json")
            .build()
            .toString()

        // Return the URL
        return URL(url)
    }
}
