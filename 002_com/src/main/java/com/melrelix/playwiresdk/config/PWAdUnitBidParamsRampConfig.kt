/*
 * Holds a bid's ad unit id; the constructor and copy are module-internal.
 */
package com.melrelix.playwiresdk.config

@ConsistentCopyVisibility
data class PWAdUnitBidParamsRampConfig internal constructor(val adUnitId: String)
