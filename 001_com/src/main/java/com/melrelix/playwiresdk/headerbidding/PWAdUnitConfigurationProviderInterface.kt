/*
 * Looks up an ad unit by name; the result may be null.
 */
package com.melrelix.playwiresdk.headerbidding

import com.melrelix.playwiresdk.PWAdUnit

interface PWAdUnitConfigurationProviderInterface {
    fun adUnitAt(name: String): PWAdUnit?
}
