/*
 * Builds the URL of a publisher's per-app config JSON on the Ramp config host, picking the staging
 * or production host from the environment.
 */
package com.melrelix.playwiresdk.config

import android.net.Uri
import java.net.URL

class PWRampRequestBuilder(
    private val publisherId: String,
    private val appId: String,
    private val environment: PWConfigFileMetadata.RampEnvironment
) : PWHttpDataUrlRequestBuilderInterface {
    override fun makeConfigFileURL(): URL {
        val host = when (environment) {
            PWConfigFileMetadata.RampEnvironment.Staging -> "https://config.stg.rampconfig.example"
            PWConfigFileMetadata.RampEnvironment.Production -> "https://config.rampconfig.example"
        }
        val url = Uri.parse(host)
            .buildUpon()
            .appendEncodedPath(publisherId)
            .appendEncodedPath("apps")
            .appendEncodedPath(appId)
            .appendEncodedPath("config.json")
            .build()
            .toString()
        return URL(url)
    }
}
