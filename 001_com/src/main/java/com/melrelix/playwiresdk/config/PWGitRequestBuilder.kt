/*
 * Builds the raw-file URL of an Android config JSON for one publisher, app and version on a git
 * branch, with the token sent as a query parameter.
 */
package com.melrelix.playwiresdk.config

import android.net.Uri
import java.net.URL

/**
 * url request builder for config files hosted in a git repository
 */
class PWGitRequestBuilder(
    private val publisherId: String,
    private val appId: String,
    private val versionId: String,
    private val gitBranch: String,
    private val gitToken: String
) : PWHttpDataUrlRequestBuilderInterface {

    override fun makeConfigFileURL(): URL {
        // appendEncodedPath adds each segment unescaped, while appendQueryParameter escapes the
        // token; branch main, publisher p, app a, version 1 gives
        // .../refs/heads/main/config/p/a/android/1.json?token=....
        val builtUrl = Uri.parse("https://raw.githubusercontent.com").buildUpon()
            .appendEncodedPath("example-org/mobile-config-file")
            .appendEncodedPath("refs")
            .appendEncodedPath("heads")
            .appendEncodedPath(gitBranch)
            .appendEncodedPath("config")
            .appendEncodedPath(publisherId)
            .appendEncodedPath(appId)
            .appendEncodedPath("android")
            .appendEncodedPath("$versionId.json")
            .appendQueryParameter("token", gitToken)
            .build().toString()

        // The URL constructor can throw MalformedURLException, as the interface declares.
        return URL(builtUrl)
    }
}
