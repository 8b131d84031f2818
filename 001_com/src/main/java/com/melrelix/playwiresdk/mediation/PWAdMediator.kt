/*
 * Base mediator whose hooks all do nothing: subclasses can override muting, initialization,
 * consent clearing and Ad Manager request setup; register is empty as well.
 */
package com.melrelix.playwiresdk.mediation

import android.content.Context

import com.google.android.gms.ads.admanager.AdManagerAdRequest

open class PWAdMediator {

    companion object {
        fun register(context: Context){
        }
    }

    open fun setStartMuted(startMuted: Boolean, context: Context){}

    open fun initialize(){}

    open fun clearExistingManualConsent(context: Context){}

    open fun configureRequestBuilder(requestBuilder: AdManagerAdRequest.Builder){}
}
