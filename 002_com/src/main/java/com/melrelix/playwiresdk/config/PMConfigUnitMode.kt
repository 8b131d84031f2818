/*
 * Lists the two display modes a unit can use.
 */
package com.melrelix.playwiresdk.config

internal enum class PMConfigUnitMode { Interstitial, Banner }
