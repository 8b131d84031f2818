/*
 * Builds an Android config file URL on a fixed host, with a path of config, publisher id, app id,
 * android, and then the version id followed by .json.
 */
package com.melrelix.playwiresdk.config

import android.net.Uri
import java.net.URL

internal class PWS3RequestBuilder(
    private val publisherId: String,
    private val appId: String,
    private val versionId: String
) : PWHttpDataUrlRequestBuilderInterface {
    override fun makeConfigFileURL(): URL {
        // Base URL
        val baseUrlString = "https://app.intergient.com"

        // Segments are appended already encoded, so a slash in an id adds a path level.
        val url = Uri.parse(baseUrlString)
            .buildUpon()
            .appendEncodedPath("config")
            .appendEncodedPath(publisherId)
            .appendEncodedPath(appId)
            .appendEncodedPath("android")
            .appendEncodedPath("$versionId.json")
            .build()
            .toString()

        // The java.net.URL constructor throws MalformedURLException if the built string is not a
        // valid URL.
        return URL(url)
    }
}
