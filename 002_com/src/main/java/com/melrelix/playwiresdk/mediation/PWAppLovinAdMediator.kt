/*
 * AppLovin adapter: register passes PlaywireSDK a factory creating this mediator, and the mute
 * hook changes AppLovin's SDK settings.
 */
package com.melrelix.playwiresdk.mediation

import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.melrelix.playwiresdk.PlaywireSDK

class PWAppLovinAdMediator : PWAdMediator() {
    companion object {
        fun register() {
            PlaywireSDK.setMediatorClassForMediatorType { PWAppLovinAdMediator() }
        }
    }

    override fun setStartMuted(startMuted: Boolean, context: Context) {
        // Sets the muted flag on the AppLovin SDK instance obtained for this context.
        AppLovinSdk.getInstance(context).settings.isMuted = startMuted
    }
}
