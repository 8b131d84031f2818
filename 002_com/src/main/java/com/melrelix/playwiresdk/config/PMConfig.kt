/*
 * Turns a parsed JSON config object into the PMConfig tree of app settings, named networks and ad
 * units. createConfig reads the top-level keys and hands each nested object to a private builder,
 * which in turn builds sizes, refresh rules and per-unit networks. An optional field becomes null
 * when reading its key throws JSONException, and size dimensions become 0 in that case. Required
 * fields, such as a network type or a unit's name and mode, let the JSONException propagate. So
 * does the IllegalArgumentException from an enum valueOf, which aborts the whole parse for the
 * caller.
 */
package com.melrelix.playwiresdk.config

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Hashtable

internal data class PMConfig(val app: PMConfigApp?,
                    val networks: Map<String, PMConfigNetwork>?,
                    val units: Array<PMConfigUnit>?)

internal fun createConfig(json: JSONObject): PMConfig {

    // app
    val jsonApp: JSONObject? = try {
        json.getJSONObject("app")
    } catch (_: JSONException) { null }
    val app: PMConfigApp? = if (jsonApp == null) null else createApp(jsonApp)

    // networks
    val jsonNetworks: JSONObject? = try {
        json.getJSONObject("networks")
    } catch (_: JSONException) { null }
    var networks: MutableMap<String, PMConfigNetwork>? = null
    if (jsonNetworks != null) {
        val names = jsonNetworks.keys()
        // Each network record is stored under its JSON key, so the map's keys are the network
        // names that units can refer to.
        networks = Hashtable()

        while (names.hasNext()) {
            val name = names.next()
            // Every value under networks must be an object, and one bad entry throws out of
            // createConfig instead of being skipped.
            val jsonNetwork = jsonNetworks.getJSONObject(name)!!
            val network = createNetwork(jsonNetwork)
            networks[name] = network
        }
    }

    // units
    val jsonUnits: JSONArray? = try {
        json.getJSONArray("units")
    } catch(_: JSONException) { null }
    var units: Array<PMConfigUnit?>? = null
    if (jsonUnits != null) {
        // Units keep their JSON array order, which matters because PMConfigBrowser returns the
        // first unit with a matching name.
        units = Array(jsonUnits.length()) { i: Int ->
            val jsonUnit = jsonUnits.getJSONObject(i)!!
            createUnit(jsonUnit)
        }
    }
    return PMConfig(
        app,
        networks,
        units as Array<PMConfigUnit>?)
}

/**
 * Every app field is optional. For example, {"childProtection": true} yields an app with
 * childProtection true and storeUrl, publisherUrl and categories all null.
 */
private fun createApp(json: JSONObject): PMConfigApp {
    val storeUrl = try {
        json.getString("storeUrl")
    } catch (_: JSONException) { null }
    val childProtection = try {
        json.getBoolean("childProtection")
    } catch (_: JSONException) { null }
    val publisherUrl = try {
        json.getString("publisherUrl")
    } catch (_: JSONException) { null }
    val jsonCategories: JSONArray? = try {
        json.getJSONArray("categories")
    } catch (_: JSONException) { null }
    var categories: Array<String?>? = null
    if (jsonCategories != null) {
        // The list itself is optional, but an entry that getString cannot read throws and aborts
        // the parse rather than nulling the list.
        categories = Array(jsonCategories.length()) { i: Int ->
            jsonCategories.getString(i)!!
        }
    }
    return PMConfigApp(
        storeUrl,
        childProtection,
        publisherUrl,
        categories as Array<String>?)
}

private fun createNetwork(json: JSONObject): PMConfigNetwork {
    val rawType = json.getString("type")
    // valueOf needs the exact, case-sensitive constant name. An unknown type throws
    // IllegalArgumentException, which no JSONException handler here catches.
    val type = PMConfigNetworkType.valueOf(rawType)
    return PMConfigNetwork(type)
}

private fun createUnit(json: JSONObject): PMConfigUnit {
    val name = json.getString("name")
    val rawMode = json.getString("mode")
    // Mode follows the same exact-name rule as network type, so an unknown mode also fails the
    // whole config.
    val mode = PMConfigUnitMode.valueOf(rawMode)
    val timeToClose = try {
        json.getInt("timeToClose")
    } catch (_: JSONException) { null }

    val jsonSize = try {
        json.getJSONObject("size")
    } catch (_: JSONException) { null }
    val size = if (jsonSize == null) null else createUnitSize(jsonSize)

    val jsonRefresh = try {
        json.getJSONObject("refresh")
    } catch (_: JSONException) { null }
    val refresh = if (jsonRefresh == null) null else createUnitRefresh(jsonRefresh)

    val jsonNetworks: JSONArray? = try {
        json.getJSONArray("networks")
    } catch (_: JSONException) { null }
    var networks: Array<PMConfigUnitNetwork?>? = null
    if (jsonNetworks != null) {
        networks = Array(jsonNetworks.length()) { i: Int ->
            val jsonNetwork = jsonNetworks.getJSONObject(i)!!
            createUnitNetwork(jsonNetwork)
        }
    }
    return PMConfigUnit(
        name,
        mode,
        timeToClose,
        size,
        refresh,
        networks as Array<PMConfigUnitNetwork>?)
}

/**
 * vast and vastGam are each optional, so a unit network may carry either, both or neither.
 */
private fun createUnitNetwork(json: JSONObject): PMConfigUnitNetwork {
    val name = json.getString("name")
    val jsonVast = try {
        json.getJSONObject("vast")
    } catch (_: JSONException) { null }
    val vast = if (jsonVast == null) null else createUnitNetworkVast(jsonVast)
    val jsonVastGam = try {
        json.getJSONObject("vastGam")
    } catch (_: JSONException) { null }
    val vastGam = if (jsonVastGam == null) null else createUnitNetworkVastGam(jsonVastGam)
    return PMConfigUnitNetwork(name, vast, vastGam)
}

private fun createUnitNetworkVast(json: JSONObject): PMConfigUnitNetworkVast {
    val url = json.getString("url")
    return PMConfigUnitNetworkVast(url)
}

private fun createUnitNetworkVastGam(json: JSONObject): PMConfigUnitNetworkVastGam {
    val code = json.getString("code")
    return PMConfigUnitNetworkVastGam(code)
}

/**
 * A size object that is present but lacks a side gets 0 there, not null. For example, {"width":
 * 320} gives 320 by 0.
 */
private fun createUnitSize(json: JSONObject): PMConfigUnitSize {
    val width = try {
        json.getInt("width")
    } catch (_: JSONException) { 0 }
    val height = try {
        json.getInt("height")
    } catch (_: JSONException) { 0 }
    return PMConfigUnitSize(width, height)
}

/**
 * Each refresh limit is independently optional and null when its key cannot be read as an int.
 */
private fun createUnitRefresh(json: JSONObject): PMConfigUnitRefresh {
    val autoTime = try {
        json.getInt("autoTime")
    } catch (_: JSONException) { null }
    val autoMaxCount = try {
        json.getInt("autoMaxCount")
    } catch (_: JSONException) { null }
    val manualTime = try {
        json.getInt("manualTime")
    } catch (_: JSONException) { null }
    val manualMaxCount = try {
        json.getInt("manualMaxCount")
    } catch (_: JSONException) { null }
    val frequencyCap = try {
        json.getInt("frequencyCap")
    } catch (_: JSONException) { null }
    return PMConfigUnitRefresh(autoTime, autoMaxCount, manualTime, manualMaxCount, frequencyCap)
}
