/*
 * Callback contract for loaders: body or null, headers, and whether a retry may help.
 */
package com.melrelix.playwiresdk.config

interface PWDataLoaderInterface {
    fun loadConfigData(handler: (String?, Map<String, List<String>>?, Boolean) -> Unit)
}
