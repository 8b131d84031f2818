/*
 * Builds the Ramp config URL host/publisherId/apps/appId/mobile_config.json, with the host picked
 * by environment.
 */
package com.melrelix.playwiresdk.config

import android.net.Uri
import java.net.URL

class PMRampRequestBuilder(
    private val publisherId: String,
    private val appId: String,
    private val environment: PMMetadata.RampEnvironment
) : PMHttpDataUrlRequestBuilderInterface {
    override fun makeConfigFileURL(): URL {
        val host: String = when (environment) {
            PMMetadata.RampEnvironment.Staging -> "https://configs-staging.example"
            PMMetadata.RampEnvironment.Production -> "https://config.example"
        }

        val builder = Uri.parse(host).buildUpon()

        val urlString = builder.appendEncodedPath(publisherId)
            .appendEncodedPath("apps")
            .appendEncodedPath(appId)
            .appendEncodedPath("mobile_config.json")
            .build()
            .toString()

        return URL(urlString)
    }
}
