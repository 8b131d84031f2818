/*
 * Looks up server configs by name and bidders by server type, returning null when nothing matches.
 */
package com.melrelix.playwiresdk.headerbidding

import com.melrelix.playwiresdk.PWAdServerConfig
import com.melrelix.playwiresdk.PWAdServerType

internal interface PWAdBidderConfigurationProviderInterface {
    fun serverConfigAt(name: String): PWAdServerConfig?
    fun getBidderForServerType(serverType: PWAdServerType): PWAdBidder?
}
