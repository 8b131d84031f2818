package com.melrelix.playwiresdk.config

import java.net.MalformedURLException
import java.net.URL

interface PWHttpDataUrlRequestBuilderInterface {
    /**
     * Throws when the built string is not a valid URL.
     */
    @Throws(MalformedURLException::class)
    fun makeConfigFileURL(): URL
}
