/*
 * Builds the URL of an app's config JSON on raw.githubusercontent.com from the publisher, app,
 * version, branch and token.
 */
package com.melrelix.playwiresdk.config

import android.net.Uri
import java.net.URL

internal class PMGitRequestBuilder (private val publisherId:String,
                                      private val appId:String,
                                      private val versionId:String,
                                      private val gitBranch:String,
                                      private val gitToken:String): PMHttpDataUrlRequestBuilderInterface {
    override fun makeConfigFileURL(): URL {
        val uri = Uri.parse("https://raw.githubusercontent.com").buildUpon()
        // Segments are appended as already encoded, so a branch containing slashes adds more path
        // levels. The version becomes the file name (version 1 gives 1.json), and the token goes
        // in as a query parameter.
        uri.appendEncodedPath("example-org/mobile-config-file/refs/heads")
            .appendEncodedPath(gitBranch)
            .appendEncodedPath("mobile-config")
            .appendEncodedPath(publisherId)
            .appendEncodedPath(appId)
            .appendEncodedPath("android")
            .appendEncodedPath("$versionId.json")
            .appendQueryParameter("token", gitToken)
            .build()

        return URL(uri.toString())
    }
}
