/*
 * Contract for fetching a config file asynchronously, reporting status, body text or exception
 * through a callback.
 */
package com.melrelix.playwiresdk.config

import java.net.URL

interface PWConfigLoaderExecutorInterface {
    fun requestConfigFile(
        url: URL,
        handler: (statusCode: Int?, configFileData: String?, exception: Exception?) -> Unit
    )
}
