/*
 * Declares asynchronous config loading that reports a PMConfig or null.
 */
package com.melrelix.playwiresdk.config

internal interface PMConfigLoaderInterface {
    fun loadConfig(handler: (PMConfig?) -> Unit)
}
