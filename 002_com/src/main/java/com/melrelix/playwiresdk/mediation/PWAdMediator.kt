/*
 * Base for per-network mediation adapters; every hook is a no-op, so subclasses override only what
 * their network needs.
 */
package com.melrelix.playwiresdk.mediation

import android.content.Context
import com.google.android.gms.ads.admanager.AdManagerAdRequest

open class PWAdMediator {
    companion object {
        /**
         * Does nothing here; subclasses declare their own register that hands PlaywireSDK a
         * factory.
         */
        fun register() {
        }
    }

    open fun initialize() {}

    open fun configureRequestBuilder(requestBuilder: AdManagerAdRequest.Builder) {}

    open fun setStartMuted(startMuted: Boolean, context: Context) {}
}
