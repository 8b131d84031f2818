/*
 * Holds a unit's width and height as integers, with presets for 320x50 and zero.
 */
package com.melrelix.playwiresdk.config

data class PMConfigUnitSize (
    val width:Int,
    val height:Int
){
    companion object Default {
        val _320x50 = PMConfigUnitSize(320, 50)
        val zero = PMConfigUnitSize(0, 0)
    }
}
