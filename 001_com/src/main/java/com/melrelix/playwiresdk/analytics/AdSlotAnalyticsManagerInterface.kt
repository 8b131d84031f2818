package com.melrelix.playwiresdk.analytics

import com.melrelix.playwiresdk.PWAdServerType

/**
 * Interface defining the contract for managing ad slot analytics.
 * Provides methods for tracking various stages of ad loading and interaction.
 */
interface AdSlotAnalyticsManagerInterface {
    /**
     * Records a refresh event.
     */
    fun trackRefresh()

    /**
     * Begins tracking a full ad load from GAM/AdManager.
     */
    fun trackFullAdLoadStart()

    /**
     * Tracks the start of bidding for a specific bidder.
     *
     * @param bidderType The type of bidder starting the bid process
     */
    fun trackBidderAdLoadStart(bidderType: PWAdServerType)

    /**
     * Tracks the end of bidding for a specific bidder.
     *
     * @param bidderType The type of bidder ending the bid process
     */
    fun trackBidderAdLoadEnd(bidderType: PWAdServerType)

    /**
     * Tracks the start of an ad network load.
     */
    fun trackAdNetworkAdLoadStart()

    /**
     * Marks the completion of both ad network and full ad load requests.
     *
     * @param success Whether the ad load was successful
     */
    fun trackAdNetworkAndFullAdLoadEnd(success: Boolean)

    /**
     * Marks the completion of an ad load and records an impression.
     *
     * @param revenue The revenue value for the impression
     */
    fun trackAdLoadToImpression(revenue: Double)
}
