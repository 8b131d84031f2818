/*
 * Contract for building the config file URL, which may throw MalformedURLException.
 */
package com.melrelix.playwiresdk.config

import java.net.MalformedURLException
import java.net.URL

interface PMHttpDataUrlRequestBuilderInterface {
    @Throws(MalformedURLException::class)
    fun makeConfigFileURL(): URL
}
