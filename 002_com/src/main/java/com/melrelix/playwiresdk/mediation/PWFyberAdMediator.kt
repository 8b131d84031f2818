/*
 * Fyber adapter: register gives PlaywireSDK a factory for this mediator, and the mute hook
 * forwards to Fyber's ad manager.
 */
package com.melrelix.playwiresdk.mediation

import android.content.Context
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.melrelix.playwiresdk.PlaywireSDK

class PWFyberAdMediator : PWAdMediator() {
    companion object {
        fun register() {
            PlaywireSDK.setMediatorClassForMediatorType { PWFyberAdMediator() }
        }
    }

    override fun setStartMuted(startMuted: Boolean, context: Context) {
        // The context goes unused; the mute flag is applied through a static call.
        InneractiveAdManager.setMuteVideo(startMuted)
    }
}
