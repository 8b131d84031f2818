package com.melrelix.playwiresdk.config

import android.net.Uri
import java.net.URL

class PWS3RequestBuilder(
    private val publisherId: String,
    private val appId: String,
    private val versionId: String
) : PWHttpDataUrlRequestBuilderInterface {
    override fun makeConfigFileURL(): URL {
        // Segments are appended without encoding. A versionId of "3" gives
        // .../config/publisherId/appId/android/3.json.
        val url = Uri.parse("https://app.configs3.example")
            .buildUpon()
            .appendEncodedPath("config")
            .appendEncodedPath(publisherId)
            .appendEncodedPath(appId)
            .appendEncodedPath("android")
            .appendEncodedPath("$versionId.json")
            .build()
            .toString()
        return URL(url)
    }
}
