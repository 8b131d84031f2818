/*
 * Builds a PWRampConfig from parsed JSON: createRampConfig reads the required settings object and
 * each adUnits entry, and private helpers turn nested objects into bidders, analytics, bids,
 * refresh rules and bidding. Unknown unit kinds, bidder names, refresh types and network names
 * drop their entry rather than fail. Missing required keys such as settings, publisherId or an ad
 * unit's unit throw JSONException to the caller.
 */
package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.PWAdUnitBidding
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import org.json.JSONException
import org.json.JSONObject

internal fun createRampConfig(json: JSONObject): PWRampConfig {
    val jSettings = json.getJSONObject("settings")
    val settings = createSettings(jSettings)
    val jAdUnits = json.optJSONArray("adUnits")
    // Each element must be an object or getJSONObject throws and the whole config fails; units of
    // unknown kind come back null and are filtered, and a missing array gives an empty list.
    val units = jAdUnits?.let {
        (0 until it.length()).map { i -> jAdUnits.getJSONObject(i) }
            .map(::createAdUnit)
            .filterNotNull()
    }.orEmpty()
    return PWRampConfig(settings, units)
}

private fun createSettings(json: JSONObject): PWRampConfig_Settings {
    val publisherId = json.getInt("publisherId")
    val gamAppId = json.optString("gamAppId", "")
    // Unlike gamAppId and storeUrl, which default to an empty string, a missing appLovinAppId
    // falls back to null.
    val appLovinAppId = json.optString("appLovinAppId", null)
    val storeUrl = json.optString("storeUrl", "")
    val jCats = json.optJSONArray("categories")
    // Stays null when categories is absent, so callers can tell that apart from an empty array.
    val cats = jCats?.let {
        (0 until it.length()).map { i -> jCats.getString(i) }
    }
    val jAnalytics = json.optJSONObject("analytics")
    val analytics = createConfigAnalytics(jAnalytics)
    // getBoolean throws when the key is missing or not a boolean, which maps to null instead of a
    // default.
    val geo = try { json.getBoolean("geo") } catch (e: JSONException) { null }
    val timeout = try { json.getInt("timeout") } catch (e: JSONException) { null }
    val jAmazon = json.optJSONObject("amazon")
    val amazon = createConfigBidder(jAmazon)
    return PWRampConfig_Settings(
        publisherId,
        gamAppId,
        appLovinAppId,
        storeUrl,
        geo,
        timeout,
        cats,
        analytics,
        amazon
    )
}

private fun createConfigBidder(json: JSONObject?): PWRampConfig_Bidder? {
    json ?: return null
    val enabled = json.optBoolean("enabled", false)
    val id = json.optString("id", null)
    return PWRampConfig_Bidder(enabled, id)
}

private fun createConfigAnalytics(json: JSONObject?): PWAnalyticsSettings? {
    json ?: return null
    // Analytics are on unless the object says otherwise, while an absent analytics object yields
    // null.
    val enabled = json.optBoolean("enabled", true)
    val url = json.optString("url", null)
    val rate = try { json.getDouble("samplingRate") } catch (e: JSONException) { null }
    return PWAnalyticsSettings(enabled, url, rate)
}

private fun createBidParams(json: JSONObject?): PWRampConfig_AdUnit_Bid_Params? {
    json ?: return null
    val adUnitId = json.optString("adUnitId", "")
    return PWRampConfig_AdUnit_Bid_Params(adUnitId)
}

private fun createAdUnitBid(json: JSONObject): PWRampConfig_AdUnit_Bid? {
    // A bidder string matching no bidType() drops the whole bid.
    val bidder = json.getString("bidder").let { bidder ->
        PWRampConfig_AdUnit_Bid_Type.entries.firstOrNull { type -> type.bidType() == bidder }
    } ?: return null
    val paramsObj = json.optJSONObject("params")
    val params = createBidParams(paramsObj)
    val jSizes = json.optJSONArray("sizes")
    // Malformed size entries are skipped
    val sizes = jSizes?.let {
        (0 until it.length()).map { i ->
            try {
                val sizeJ = jSizes.getJSONArray(i)
                (0 until sizeJ.length()).map { j -> sizeJ.getInt(j) }
            } catch (e: JSONException) {
                null
            }
        }.filterNotNull()
    }
    return PWRampConfig_AdUnit_Bid(bidder, params, sizes)
}

private fun createAdUnitRefresh(json: JSONObject?): PWRampConfigAdUnitRefresh? {
    json ?: return null
    // getString throws when type is missing, which propagates out through createAdUnit; an
    // unrecognised type makes refresh null.
    val type = json.getString("type").let { type ->
        PWRampConfigAdUnitRefreshType.entries.firstOrNull { it.refreshType() == type }
    } ?: return null
    val rate = try { json.getInt("rate") } catch (e: JSONException) { null }
    return PWRampConfigAdUnitRefresh(type, rate)
}

/**
 * Any exception inside, such as a non-string network entry, yields null, so a malformed bidding
 * object never fails its ad unit.
 */
private fun createBidding(json: JSONObject): PWAdUnitBidding? = try {
    val jNetworks = json.optJSONArray("networks")
    // Unknown network names are ignored
    val networks = jNetworks?.let {
        (0 until it.length()).map { i -> jNetworks.getString(i) }
    }?.mapNotNull { name ->
        PWAdNetworkType.entries.firstOrNull { type -> type.serverName == name }
    }?.toTypedArray() ?: emptyArray()
    val multiplier = try { json.getDouble("multiplier") } catch (e: JSONException) { null }
    val timeout = try { json.getDouble("timeout") } catch (e: JSONException) { null }
    PWAdUnitBidding(networks, multiplier, timeout)
} catch (e: Exception) {
    null
}

private fun createAdUnit(json: JSONObject): PWRampConfig_AdUnit? {
    val alias = json.optString("alias", "")
    // A missing unit key throws and aborts the whole config, but an unrecognised value only drops
    // this ad unit.
    val unit = json.getString("unit").let { unit ->
        PWRampConfigAdUnitUnit.entries.firstOrNull { it.adMode() == unit }
    } ?: return null
    val code = json.optString("code", "")
    val biddingJson = json.optJSONObject("bidding")
    val bidding = biddingJson?.let(::createBidding)
    val appLovinUnitId = json.optString("appLovinUnitId", null)
    val appLovinRatio = try { json.getDouble("appLovinRatio") } catch (e: JSONException) { null }
    val refresh = createAdUnitRefresh(json.optJSONObject("refresh"))
    val jSizes = json.optJSONArray("sizes")
    // Malformed size entries are skipped
    val sizes = jSizes?.let {
        (0 until it.length()).map { i ->
            try {
                val sizeJ = jSizes.getJSONArray(i)
                (0 until sizeJ.length()).map { j -> sizeJ.getInt(j) }
            } catch (e: JSONException) {
                null
            }
        }.filterNotNull()
    }.orEmpty()
    val native = json.optBoolean("includeNative", false)
    val jBids = json.optJSONArray("bids")
    // Bids with an unknown bidder are dropped; a non-object element throws out of the whole parse.
    val bids = jBids?.let {
        (0 until it.length()).map { i -> jBids.getJSONObject(i) }
            .map(::createAdUnitBid)
            .filterNotNull()
    }.orEmpty()
    return PWRampConfig_AdUnit(
        alias,
        unit,
        code,
        bidding,
        appLovinUnitId,
        appLovinRatio,
        sizes,
        refresh,
        native,
        bids
    )
}
