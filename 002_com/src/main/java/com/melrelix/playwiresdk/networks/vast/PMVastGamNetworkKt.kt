/*
 * Holds the Google Ad Manager ad endpoint that PMVastGamNetwork appends its query string to.
 */
@file:JvmName("PMVastGamNetworkKt")

package com.melrelix.playwiresdk.networks.vast

const val baseUrl = "https://pubads.g.doubleclick.net/gampad/ads"
