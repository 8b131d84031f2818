/*
 * Holds ad dimensions; toString prints width 320, height 50 as 320x50.
 */
package com.melrelix.playwiresdk

data class PWAdSize(val width: Int, val height: Int) {
    override fun toString(): String {
        return "${width}x${height}"
    }
}
