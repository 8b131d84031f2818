/*
 * Declares get and save for a single cached string, where null is allowed.
 */
package com.melrelix.playwiresdk.config

internal interface PMFileCacheInterface {
    fun get():String?
    fun save(contents:String?)
}
