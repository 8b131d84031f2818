/*
 * Base class for header-bidding sources. Each subclass names its server type, receives a bidder
 * config and may fetch bids in the suspend load call. Ads passed to setupAdContents are held only
 * through weak references, so a bidder never keeps them alive. config must be assigned before
 * logContext is set, because the setter reads it.
 */
package com.melrelix.playwiresdk.headerbidding

import android.content.Context
import com.melrelix.playwiresdk.PWAdServerConfig
import com.melrelix.playwiresdk.PWAdServerType
import com.melrelix.playwiresdk.PWConfig
import com.melrelix.playwiresdk.ads.PWAd
import java.lang.ref.WeakReference

abstract class PWAdBidder {
    
    companion object {
        fun configureNetwork(context: Context, config: PWConfig, serverConfig: PWAdServerConfig) {}
        fun register(context: Context) {}
    }
    
    abstract val type: PWAdServerType
    
    open lateinit var config: PWAdBidderConfig
    
    private var weakAdContents: List<WeakReference<PWAd>> = listOf()
    
    val name: String
        get() = this::class.java.simpleName
    
    // the bidder's ad unit id is always added to the stored context
    open var logContext: Map<String, Any>? = null
        set(value) {
            // A null map gives a context holding only the ad unit entry. A non-null map is copied,
            // so the caller's map is not modified.
            val context: HashMap<String, Any> = value?.let { HashMap(it) } ?: HashMap()
            context["bidderAdUnit"] = config.adUnitConfig.adUnitId
            field = context
        }

    /**
     * Ads that have already been garbage-collected are skipped, so this list can be shorter than
     * the one passed to setupAdContents.
     */
    protected val adContents: List<PWAd>
        get() = weakAdContents.mapNotNull { it.get() }
    
    open fun clearExistingConsentForDemand(context: Context) {}
    
    open suspend fun load(context: Context) {}
    
    fun setupAdContents(adContents: List<PWAd>) {
        this.weakAdContents = adContents.map { WeakReference(it) }
    }
    
    protected fun clearAdContents() {
        this.weakAdContents.forEach { it.clear() }
        this.weakAdContents = listOf()
    }
}
