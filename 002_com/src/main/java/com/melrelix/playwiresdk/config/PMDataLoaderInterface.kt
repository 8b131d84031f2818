/*
 * Declares config loading whose callback gets the data or null, plus a Boolean that the retrier
 * reads as permission to retry.
 */
package com.melrelix.playwiresdk.config

interface PMDataLoaderInterface {
    fun loadConfigData(handler: (String?, Boolean) -> Unit)
}
