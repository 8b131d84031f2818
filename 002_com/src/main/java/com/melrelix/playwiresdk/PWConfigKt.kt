/*
 * Builds an immutable PWConfig tree from a JSON object. createStoreConfig is the only public entry
 * point and hands each block to a private builder, and ad units in turn build their unit configs,
 * sizes, refresh, bidding and custom targets. Keys read with a bare get call are required and let
 * JSONException reach the caller. Optional keys are wrapped in try/catch and fall back to null,
 * false, true or another default. The functions keep no state between calls.
 */
@file:JvmName("PWConfigKt")

package com.melrelix.playwiresdk

import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.config.PWAnalyticsSettings
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parses the full config. "adUnits" and "app" are required, so if either is missing a
 * JSONException is thrown from here. "serverConfigs", "om", "analytics" and "lorvemex" are
 * optional and become null when absent.
 */
fun createStoreConfig(json: JSONObject): PWConfig {
    // A missing key gives null rather than an empty list, but a server block that lacks name or
    // serverType still throws.
    val servers = try { json.getJSONArray("serverConfigs") } catch(_: JSONException) { null }?.let { array ->
        List(array.length()) { createServerConfig(array.getJSONObject(it)) }
    }
    val units = json.getJSONArray("adUnits").let { array ->
        List(array.length()) { createAdUnit(array.getJSONObject(it)) }
    }
    val appConfig = createAppConfig(json.getJSONObject("app"))
    val omConfig = createOMConfig(try { json.getJSONObject("om") } catch(_: JSONException) { null })
    val analytics = createAnalyticsSettings(try { json.getJSONObject("analytics") } catch(_: JSONException) { null })
    val lorvemex = createLorvemexConfig(try { json.getJSONObject("lorvemex") } catch(_: JSONException) { null })

    return PWConfig(
        serverConfigs = servers,
        adUnits = units,
        analytics = analytics,
        app = appConfig,
        om = omConfig,
        lorvemex = lorvemex
    )
}

/**
 * If the block is present but "enabled" is missing, lorvemex counts as disabled.
 */
private fun createLorvemexConfig(json: JSONObject?): PWLorvemexConfig? = json?.run {
    // propertyId falls back to an empty string, not null, when absent.
    PWLorvemexConfig(
        enabled = try { getBoolean("enabled") } catch(_:JSONException) { false },
        propertyId = try { getString("propertyId") } catch(_:JSONException) { "" }
    )
}
private fun createServerConfig(json: JSONObject): PWAdServerConfig {
    // name and serverType are required. serverType must match a PWAdServerType constant name
    // exactly, otherwise valueOf throws IllegalArgumentException, which no catch here handles.
    val name = json.getString("name")
    val type = json.getString("serverType")
    val host = try { json.getString("host") } catch(_: JSONException) { null }
    val account = try { json.getString("account") } catch(_: JSONException) { null }
    val useGeo = try { json.getBoolean("useGeo") } catch(_: JSONException) { false }
    val isTest = try { json.getBoolean("isTest") } catch(_: JSONException) { false }
    // timeout is null, not zero, when missing.
    val timeout = try { json.getInt("timeout") } catch(_: JSONException) { null }

    return PWAdServerConfig(
        name = name,
        serverType = PWAdServerType.valueOf(type),
        host = host,
        account = account,
        useGeo = useGeo,
        isTest = isTest,
        timeout = timeout
    )
}

/**
 * When the om block is present, partnerName and partnerVersion are required and a missing one
 * throws; only apiCode is optional.
 */
private fun createOMConfig(json: JSONObject?): PWOMConfig? = json?.run {
    PWOMConfig(
        partnerName = getString("partnerName"),
        partnerVersion = getString("partnerVersion"),
        apiCode = try { getInt("apiCode") } catch(_: JSONException) { null }
    )
}

/**
 * If the block is present but "enabled" is missing, analytics defaults to on, unlike lorvemex,
 * which defaults to off.
 */
private fun createAnalyticsSettings(json: JSONObject?): PWAnalyticsSettings? = json?.run {
    // url and samplingRate stay null when absent, and samplingRate gets no range check here.
    PWAnalyticsSettings(
        enabled = try { getBoolean("enabled") } catch(_: JSONException) { true },
        url = try { getString("url") } catch(_: JSONException) { null },
        samplingRate = try { getDouble("samplingRate") } catch(_: JSONException) { null }
    )
}

private fun createAdUnit(json: JSONObject): PWAdUnit {
    val name = json.getString("name")
    val configs = try { json.getJSONArray("adUnitConfigs") } catch(_: JSONException) { null }?.let { array ->
        List(array.length()) { createUnitConfig(array.getJSONObject(it)) }
    }
    // Only a missing strategy key falls back to Priority. A present value that names no
    // PWAdBidStrategyType constant makes valueOf throw IllegalArgumentException, which this catch
    // does not handle.
    val strategy = try { PWAdBidStrategyType.valueOf(json.getString("strategy")) } catch(_: JSONException) { PWAdBidStrategyType.Priority }
    // mode and gadUnitId are both required.
    val mode = PWAdMode.valueOf(json.getString("mode"))
    // The refresh object and the autorefreshTime number are read independently and both passed on,
    // so a unit may carry either, both or neither.
    val oldRefresh = try { json.getJSONObject("refresh") } catch(_: JSONException) { null }
    val oldAutorefreshTime = try { json.getDouble("autorefreshTime") } catch(_: JSONException) { null }
    val refresh = oldRefresh?.let { createBannerRefresh(it) }
    val gadUnitId = json.getString("gadUnitId")
    val appLovinUnitId = try { json.getString("appLovinUnitId") } catch(_: JSONException) { null }
    val appLovinRatio = try { json.getDouble("appLovinRatio") } catch(_: JSONException) { null }
    val gadSizes = try { json.getJSONArray("gadSizes") } catch(_: JSONException) { null }?.let { array ->
        List(array.length()) { createSize(array.getJSONObject(it)) }
    }
    val includeNative = try { json.getBoolean("includeNative") } catch(_: JSONException) { false }
    // An absent bidding or customTargets key gives null, and a bidding block that fails to build
    // also gives null through createBidding.
    val bidding = (try { json.getJSONObject("bidding") } catch(_: JSONException) { null })?.let { createBidding(it) }
    val customTargets = (try { json.getJSONObject("customTargets") } catch(_: JSONException) { null })?.let { createCustomTargets(it) }

    return PWAdUnit(
        name = name,
        adUnitConfigs = configs,
        strategy = strategy,
        mode = mode,
        autorefreshTime = oldAutorefreshTime,
        refresh = refresh,
        gadUnitId = gadUnitId,
        appLovinUnitId = appLovinUnitId,
        appLovinRatio = appLovinRatio,
        gadSizes = gadSizes,
        includeNative = includeNative,
        bidding = bidding,
        customTargets = customTargets
    )
}

private fun createUnitConfig(json: JSONObject): PWAdUnitConfig {
    val server = json.getString("serverConfig")
    val unitId = json.getString("adUnitId")
    val sizes = try { json.getJSONArray("adSizes") } catch(_: JSONException) { null }?.let { array ->
        List(array.length()) { createSize(array.getJSONObject(it)) }
    }
    return PWAdUnitConfig(
        serverConfig = server,
        adUnitId = unitId,
        adSizes = sizes
    )
}

private fun createSize(json: JSONObject): PWAdSize {
    val w = json.getInt("width")
    val h = json.getInt("height")

    return PWAdSize(
        width = w,
        height = h
    )
}

/**
 * Unknown network names are dropped: for ["x", "y"] where only "x" matches a serverName, the
 * result is a one-element list. A missing networks key gives an empty list, not null. Any other
 * exception while building is swallowed, and the whole block becomes null.
 */
private fun createBidding(json: JSONObject): PWAdUnitBidding? = try {
    PWAdUnitBidding(
        networks = try { json.getJSONArray("networks") } catch(_: JSONException) { null }
            ?.let { array -> List(array.length()) { array.getString(it) } }
            ?.mapNotNull({ name -> PWAdNetworkType.entries.firstOrNull { it.serverName == name } }) ?: emptyList(),
        multiplier = try { json.getDouble("multiplier") } catch(_: JSONException) { null },
        timeout = try { json.getDouble("timeout") } catch(_: JSONException) { null }
    )
} catch (e: Exception) {
    null
}

/**
 * Copies each key whose value getString accepts and silently skips keys it rejects, so the map may
 * hold fewer entries than the object. An empty object gives an empty map.
 */
private fun createCustomTargets(json: JSONObject): Map<String, String> {
    val map = mutableMapOf<String, String>()
    json.keys().asSequence().forEach { key ->
        try {
            val value = json.getString(key)
            map[key] = value
        } catch(_:JSONException) {}
    }
    return map
}
/**
 * Each value is optional, so an empty refresh object gives all three as null.
 */
private fun createBannerRefresh(json: JSONObject): PWBannerRefresh {
    val autoTime = try { json.getInt("autoTime") } catch(_:JSONException) { null }
    val manualTime = try { json.getInt("manualTime") } catch(_:JSONException) { null }
    val manualCount = try { json.getInt("manualCount") } catch(_:JSONException) { null }

    return PWBannerRefresh(
        autoTime = autoTime,
        manualTime = manualTime,
        manualCount = manualCount
    )
}

private fun createAppConfig(json: JSONObject): PWAppConfig {
    // gamAppId is the only required key in the app block. categories stays null when absent.
    val gamAppId = json.getString("gamAppId")
    val appLovinAppId = try { json.getString("appLovinAppId") } catch(_:JSONException) { null }
    val storeUrl = try { json.getString("storeUrl") } catch(_:JSONException) { null }
    val categories = try { json.getJSONArray("categories") } catch(_:JSONException){ null }?.let { array ->
        List(array.length()) { array.getString(it) }
    }

    return PWAppConfig(
        gamAppId = gamAppId,
        appLovinAppId = appLovinAppId,
        storeUrl = storeUrl,
        categories = categories
    )
}
