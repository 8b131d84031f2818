/*
 * Declares the callback contract for fetching a config file by URL.
 */
package com.melrelix.playwiresdk.config

import java.net.URL

internal interface PMConfigLoaderExecutorInterface {
    fun requestConfigFile(url: URL, handler: (httpCode: Int?, data: String?, exception: Exception?) -> Unit)
}
