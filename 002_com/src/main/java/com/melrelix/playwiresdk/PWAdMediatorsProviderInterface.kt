/*
 * Internal contract for supplying a mediator factory and for adding mediation settings to an Ad
 * Manager request builder.
 */
package com.melrelix.playwiresdk

import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.melrelix.playwiresdk.mediation.PWAdMediator

internal interface PWAdMediatorsProviderInterface {
    fun setMediatorClassForMediatorType(factory: () -> PWAdMediator)
    fun configureRequestBuilder(requestBuilder: AdManagerAdRequest.Builder)
}
