/*
 * Carries the optional ad unit and required mode for AdModePrecondition.
 */
package com.melrelix.playwiresdk.ads.preconditions

import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdUnit

data class AdModePreconditionParams(val adUnit: PWAdUnit?, val mode: PWAdMode?)
