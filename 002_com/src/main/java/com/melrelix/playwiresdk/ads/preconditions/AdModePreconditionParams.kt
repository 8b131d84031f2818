/*
 * Pairs an optional ad unit with an optional mode for AdModePrecondition checks.
 */
package com.melrelix.playwiresdk.ads.preconditions

import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdUnit

data class AdModePreconditionParams(
    val adUnit: PWAdUnit?,
    val mode: PWAdMode?
)
