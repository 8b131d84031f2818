package com.melrelix.playwiresdk.config

import android.net.Uri
import java.net.URL

class PMS3RequestBuilder(
    private val publisherId: String,
    private val appId: String,
    private val versionId: String
) : PMHttpDataUrlRequestBuilderInterface {
    override fun makeConfigFileURL(): URL {
        val builder = Uri.parse("https://app.example").buildUpon()

        val urlString = builder.appendEncodedPath("mobile-config")
            .appendEncodedPath(publisherId)
            .appendEncodedPath(appId)
            .appendEncodedPath("android")
            .appendEncodedPath("$versionId.json")
            .build()
            .toString()

        return URL(urlString)
    }
}
