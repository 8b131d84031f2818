/*
 * Wraps an ad request builder so it can be stored as a bidder's bid.
 */
package com.melrelix.playwiresdk.headerbidding

import com.google.android.gms.ads.admanager.AdManagerAdRequest

class PWAdBid {
    var value: AdManagerAdRequest.Builder

    constructor(value: AdManagerAdRequest.Builder) {
        this.value = value
    }
}
