/*
 * Pairs a parsed config with the headers of the response it came from.
 */
package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.PWConfig

data class PWConfigResponse(
    val config: PWConfig,
    val headers: Map<String, List<String>>?
)
