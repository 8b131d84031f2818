/*
 * Base class for header bidders that holds a config, a logging context and weak references to the
 * ads a bid feeds. Subclasses set config first, pass ads in through setupAdContents and read back
 * whichever are still alive through adContents.
 */
package com.melrelix.playwiresdk.headerbidding

import android.content.Context
import com.melrelix.playwiresdk.PWAdServerType
import com.melrelix.playwiresdk.ads.PWAd
import java.lang.ref.WeakReference

abstract class PWAdBidder {
    open lateinit var config: PWAdBidderConfig
    private var weakAdContents: List<WeakReference<PWAd>> = emptyList()

    // Stored as a copy that always carries the bidder's ad unit id
    open var logContext: Map<String, Any>? = null
        set(value) {
            // A null value yields a map holding only the ad unit entry; config is lateinit, so
            // assigning before config is set throws.
            val newMap = if (value != null) HashMap(value) else HashMap<String, Any>()
            newMap["bidderAdUnit"] = config.adUnitConfig.adUnitId
            field = newMap
        }

    abstract val type: PWAdServerType

    /**
     * Falls back to the base name when the runtime class has no simple name, as with anonymous
     * subclasses.
     */
    val name: String get() = this::class.simpleName ?: "PWAdBidder"

    open suspend fun load(context: Context) {}

    fun setupAdContents(adContents: List<PWAd>) {
        weakAdContents = adContents.map { WeakReference(it) }
    }

    protected val adContents: List<PWAd>
        get() {
        // Ads already garbage-collected are dropped, so this list can be shorter than the one
        // given to setupAdContents.
        return weakAdContents.mapNotNull { it.get() }
    }

    protected fun clearAdContents() {
        weakAdContents.forEach { it.clear() }
        weakAdContents = emptyList()
    }

    companion object { fun register() {} }
}
