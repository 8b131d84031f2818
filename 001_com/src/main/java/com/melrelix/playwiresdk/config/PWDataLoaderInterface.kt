/*
 * Contract for loading config text asynchronously, with a flag saying whether another attempt may
 * help.
 */
package com.melrelix.playwiresdk.config

interface PWDataLoaderInterface {
    fun loadConfigData(handler: (data: String?, retriable: Boolean) -> Unit)
}
