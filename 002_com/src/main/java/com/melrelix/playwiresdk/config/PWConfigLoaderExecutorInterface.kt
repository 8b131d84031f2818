/*
 * Abstracts the asynchronous fetch of a config URL behind one callback method.
 */
package com.melrelix.playwiresdk.config

import java.net.URL

interface PWConfigLoaderExecutorInterface {
    fun requestConfigFile(url: URL, handler: (Int?, String?, Map<String, List<String>>?, Exception?) -> Unit)
}
