/*
 * Cast helpers that narrow a PWAdDelegate to the full-screen or interstitial delegate type, or
 * return null; JvmName names the Java-facing class PMAdKt.
 */
@file:JvmName("PMAdKt")

package com.melrelix.playwiresdk.ads

import com.melrelix.playwiresdk.ads.fullscreen.PWFullScreenAdDelegate
import com.melrelix.playwiresdk.ads.fullscreen.interstitial.PWInterstitialAdDelegate

fun PWAdDelegate.asFullScreenAdDelegate(): PWFullScreenAdDelegate? = if (this is PWFullScreenAdDelegate) this else null

fun PWAdDelegate.asInterstitalAdDelegate(): PWInterstitialAdDelegate? = if (this is PWInterstitialAdDelegate) this else null
