package com.melrelix.playwiresdk

import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.melrelix.playwiresdk.mediation.PWAdMediator
import kotlin.reflect.KClass

/**
 * Maps mediator types to mediator classes and applies the registered mediators to an Ad Manager
 * request builder.
 */
interface PWAdMediatorsProviderInterface {
    /**
     * Assign ad mediator class to corresponding ad mediator type
     * @param mediatorClass - ad mediator class to use for respective mediator type
     * @param mediatorType - ad mediator type that expected to be used with ad mediator class
     */
    fun setMediatorClassForMediatorType(mediatorClass: KClass<out PWAdMediator>, mediatorType: PWAdMediatorType)

    /**
     * Configure ad request builder with ad mediators
     * @param requestBuilder - ad manager ad request builder to configure
     */
    fun configureRequestBuilder(requestBuilder: AdManagerAdRequest.Builder)
}
