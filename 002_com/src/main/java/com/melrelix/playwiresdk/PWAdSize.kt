/*
 * Ad dimensions; toString renders them as width x height, for example 320x50.
 */
package com.melrelix.playwiresdk

@ConsistentCopyVisibility
data class PWAdSize internal constructor(val width: Int, val height: Int) {
    override fun toString(): String {
        return "${width}x${height}"
    }
}
