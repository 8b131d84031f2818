/*
 * Builds a PWRampConfig tree from a parsed JSON object. createRampConfig reads "settings" and
 * "adUnits", and each nested block goes to a small factory that reads its keys one at a time. Most
 * reads sit in their own try, so a missing or mistyped key falls back to a default ("", null,
 * false, or true for analytics "enabled") instead of failing the parse. A few reads are unguarded
 * ("settings", "publisherId", an ad unit's "unit", a bid's "bidder", a refresh's "type"), and
 * their JSONException propagates out of createRampConfig. A type string that matches no enum entry
 * yields null, and that entry is then dropped.
 */
package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.PWAdUnitBidding
import com.melrelix.playwiresdk.PWLorvemexConfig
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import org.json.JSONException
import org.json.JSONObject

internal fun createRampConfig(json: JSONObject): PWRampConfig {
    // "settings" is required: if it is missing or not an object, getJSONObject throws a
    // JSONException and the whole config fails.
    val jsonSettings = json.getJSONObject("settings")!!
    val settings = createSettings(jsonSettings)

    // A missing or non-array "adUnits" gives an empty list, but an element that is not an object
    // throws from getJSONObject and fails the whole parse.
    val jsonAdUnits = try {
        json.getJSONArray("adUnits")
    } catch (e: JSONException) {
        null
    }
    // Ad units with an unknown unit type are dropped
    val adUnits = jsonAdUnits?.let { array ->
        List(array.length()) { index ->
            createAdUnit(array.getJSONObject(index))
        }.filterNotNull()
    } ?: listOf()

    return PWRampConfig(
        settings = settings,
        adUnits = adUnits
    )
}

private fun createSettings(json: JSONObject): PWRampConfigSettings {
    // publisherId is the only unguarded setting, so a missing or non-numeric value throws out of
    // createRampConfig.
    val publisherId = json.getInt("publisherId")
    // gamAppId and storeUrl default to "" while appLovinAppId defaults to null, so callers must
    // test each one in its own way.
    val gamAppId = try {
        json.getString("gamAppId")
    } catch (e: JSONException) {
        ""
    }
    val appLovinAppId = try {
        json.getString("appLovinAppId")
    } catch (e: JSONException) {
        null
    }
    val storeUrl = try {
        json.getString("storeUrl")
    } catch (e: JSONException) {
        ""
    }
    val jsonCategories = try {
        json.getJSONArray("categories")
    } catch (e: JSONException) {
        null
    }
    // categories stays null when the key is absent, unlike adUnits, which becomes an empty list. A
    // failing element read here is outside any try and throws out of createSettings.
    val categories = jsonCategories?.let { array ->
        List(array.length()) { index -> array.getString(index) }
    }
    val jsonAnalytics = try {
        json.getJSONObject("analytics")
    } catch (e: JSONException) {
        null
    }
    // A missing "analytics" key passes null through, so analytics ends up null rather than
    // disabled.
    val analytics = createConfigAnalytics(jsonAnalytics)
    // geo and timeout stay null when absent, which keeps an unset value apart from false or 0.
    val geo = try {
        json.getBoolean("geo")
    } catch (e: JSONException) {
        null
    }
    val timeout = try {
        json.getInt("timeout")
    } catch (e: JSONException) {
        null
    }
    val jsonAmazon = try {
        json.getJSONObject("amazon")
    } catch (e: JSONException) {
        null
    }
    val amazon = createConfigBidder(jsonAmazon)

    val jsonLorvemex = try {
        json.getJSONObject("lorvemexConfig")
    } catch (e: JSONException) {
        null
    }
    val lorvemex = createLorvemexConfig(jsonLorvemex)

    return PWRampConfigSettings(
        publisherId = publisherId,
        gamAppId = gamAppId,
        appLovinId = appLovinAppId,
        storeUrl = storeUrl,
        geo = geo,
        timeout = timeout,
        categories = categories,
        analytics = analytics,
        amazon = amazon,
        lorvemexConfig = lorvemex
    )
}

private fun createLorvemexConfig(json: JSONObject?): PWLorvemexConfig? {
    // A missing "lorvemexConfig" gives null, while an empty object gives a config with enabled
    // false and propertyId "".
    if (json == null) return null

    val enabled = try {
        json.getBoolean("enabled")
    } catch (e: JSONException) {
        false
    }
    val propertyId = try {
        json.getString("propertyId")
    } catch (e: JSONException) {
        ""
    }

    return PWLorvemexConfig(
        enabled = enabled,
        propertyId = propertyId
    )
}

private fun createConfigBidder(json: JSONObject?): PWBidderRampConfig? {
    // An "amazon": {} block yields enabled false and id null, whereas a missing block yields null.
    if (json == null) return null

    val enabled = try {
        json.getBoolean("enabled")
    } catch (e: JSONException) {
        false
    }
    val id = try {
        json.getString("id")
    } catch (e: JSONException) {
        null
    }

    return PWBidderRampConfig(
        enabled = enabled,
        id = id
    )
}

/**
 * Unlike the bidder and Lorvemex blocks, "enabled" defaults to true here. So an "analytics": {}
 * object yields enabled analytics with null url and samplingRate.
 */
private fun createConfigAnalytics(json: JSONObject?): PWAnalyticsSettings? {
    if (json == null) return null

    val enabled = try {
        json.getBoolean("enabled")
    } catch (e: JSONException) {
        true
    }
    val url = try {
        json.getString("url")
    } catch (e: JSONException) {
        null
    }
    // getDouble also coerces numeric strings, so "0.5" and 0.5 both give 0.5. A non-numeric value
    // leaves samplingRate null.
    val samplingRate = try {
        json.getDouble("samplingRate")
    } catch (e: JSONException) {
        null
    }

    return PWAnalyticsSettings(
        enabled = enabled,
        url = url,
        samplingRate = samplingRate
    )
}

private fun createBidParams(json: JSONObject?): PWAdUnitBidParamsRampConfig? {
    if (json == null) return null

    // adUnitId defaults to "" when the params object exists but lacks the key.
    val adUnitId = try {
        json.getString("adUnitId")
    } catch (e: JSONException) {
        ""
    }

    return PWAdUnitBidParamsRampConfig(
        adUnitId = adUnitId
    )
}

private fun createAdUnitBid(json: JSONObject): PWAdUnitBidRampConfig? {
    // "bidder" is required, and a missing value throws through createAdUnit to the caller. A value
    // matching no bidType() returns null, and createAdUnit filters that bid out.
    val bidType = json.getString("bidder")
    val bidder = PWAdUnitBidTypeRampConfig.entries.firstOrNull {
        it.bidType() == bidType
    } ?: return null

    val jsonParams = try {
        json.getJSONObject("params")
    } catch (e: JSONException) {
        null
    }
    val params = createBidParams(jsonParams)

    // Unlike the ad unit's sizes, a missing "sizes" here stays null rather than becoming an empty
    // list. For example, [[320,50],"x"] yields [[320,50]].
    val jsonSizes = try {
        json.getJSONArray("sizes")
    } catch (e: JSONException) {
        null
    }
    // Size entries that are not arrays of ints are skipped
    val sizes = jsonSizes?.let { array ->
        List(array.length()) { index ->
            try {
                val jsonSize = array.getJSONArray(index)
                List(jsonSize.length()) { jsonSize.getInt(it) }
            } catch (e: JSONException) {
                null
            }
        }.filterNotNull()
    }

    return PWAdUnitBidRampConfig(
        bidder = bidder,
        params = params,
        sizes = sizes
    )
}

private fun createAdUnitRefresh(json: JSONObject?): PWRampConfigAdUnitRefresh? {
    if (json == null) return null

    // Once a "refresh" object exists, "type" is required and a missing value throws. An unknown
    // type returns null, which drops only the refresh setting and keeps the ad unit.
    val typeString = json.getString("type")
    val type = PWRampConfigAdUnitRefreshType.entries.firstOrNull { it.refreshType() == typeString }
        ?: return null
    val rate = try {
        json.getInt("rate")
    } catch (e: JSONException) {
        null
    }

    return PWRampConfigAdUnitRefresh(type, rate)
}

/**
 * The whole body is wrapped in a catch for Exception, so any failure here gives null bidding
 * instead of dropping the ad unit.
 */
private fun createBidding(json: JSONObject): PWAdUnitBidding? = try {
    val jsonNetworks = try {
        json.getJSONArray("networks")
    } catch (e: JSONException) {
        null
    }
    val networkValues = jsonNetworks?.let { array ->
        List(array.length()) { index -> array.getString(index) }
    }
    // Unknown network names are ignored
    val networks = networkValues?.mapNotNull { serverName ->
        PWAdNetworkType.entries
            .firstOrNull { networkType ->
                networkType.serverName == serverName
            }
    } ?: listOf()
    // multiplier and timeout are read as doubles and stay null when absent or non-numeric.
    val multiplier = try {
        json.getDouble("multiplier")
    } catch (e: JSONException) {
        null
    }
    val timeout = try {
        json.getDouble("timeout")
    } catch (e: JSONException) {
        null
    }

    PWAdUnitBidding(
        networks = networks,
        multiplier = multiplier,
        timeout = timeout
    )
} catch (e: Exception) {
    null
}

private fun createAdUnit(json: JSONObject): PWAdUnitRampConfig? {
    // alias and code default to "", so a unit without them is still kept.
    val alias = try {
        json.getString("alias")
    } catch (e: JSONException) {
        ""
    }

    // "unit" is required, and a missing value fails the whole config. An unmatched adMode()
    // returns null, and createRampConfig drops just this unit.
    val unitString = json.getString("unit")
    val unit = PWRampConfigAdUnitUnit.entries.firstOrNull {
        it.adMode() == unitString
    } ?: return null

    val code = try {
        json.getString("code")
    } catch (e: JSONException) {
        ""
    }

    val jsonBidding = try {
        json.getJSONObject("bidding")
    } catch (e: JSONException) {
        null
    }
    // bidding is null both when the block is absent and when createBidding catches an exception.
    val bidding = jsonBidding?.let { createBidding(it) }

    val appLovinUnitId = try {
        json.getString("appLovinUnitId")
    } catch (e: JSONException) {
        null
    }

    val appLovinRatio = try {
        json.getDouble("appLovinRatio")
    } catch (e: JSONException) {
        null
    }

    val jsonRefresh = try {
        json.getJSONObject("refresh")
    } catch (e: JSONException) {
        null
    }
    val refresh = createAdUnitRefresh(jsonRefresh)

    // For example, [[300,250],"banner"] yields [[300,250]], because getJSONArray throws on the
    // string entry and that null is filtered out. A missing key gives an empty list.
    val jsonSizes = try {
        json.getJSONArray("sizes")
    } catch (e: JSONException) {
        null
    }
    // Size entries that are not arrays of ints are skipped
    val sizes = jsonSizes?.let { array ->
        List(array.length()) { index ->
            try {
                val jsonSize = array.getJSONArray(index)
                List(jsonSize.length()) { jsonSize.getInt(it) }
            } catch (e: JSONException) {
                null
            }
        }.filterNotNull()
    } ?: listOf()

    // includeNative is false unless the key holds a boolean or a "true"/"false" string.
    val includeNative = try {
        json.getBoolean("includeNative")
    } catch (e: JSONException) {
        false
    }

    val jsonBids = try {
        json.getJSONArray("bids")
    } catch (e: JSONException) {
        null
    }
    // Bids with an unknown bidder are filtered out, but an element that is not an object throws
    // and fails the whole parse.
    val bids = jsonBids?.let { array ->
        List(array.length()) { index ->
            createAdUnitBid(array.getJSONObject(index))
        }.filterNotNull()
    } ?: listOf()

    return PWAdUnitRampConfig(
        alias = alias,
        unit = unit,
        code = code,
        bidding = bidding,
        appLovinUnitId = appLovinUnitId,
        appLovinRatio = appLovinRatio,
        sizes = sizes,
        refresh = refresh,
        includeNative = includeNative,
        bids = bids
    )
}
