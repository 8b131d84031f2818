/*
 * Turns the parsed store JSON into a PWConfig tree. createStoreConfig reads the top-level keys and
 * hands each nested object or array to a private builder for servers, ad units, app settings, OM
 * data or analytics. Each builder reads its required keys with plain getters, so a missing one
 * throws JSONException out to the caller. Optional keys are wrapped in try/catch and fall back to
 * null or a fixed default. The builders keep no state, and only the bidding builder turns a
 * failure into null instead of throwing.
 */
package com.melrelix.playwiresdk

import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.config.PWAnalyticsSettings
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * "adUnits" and "app" are required here, so their absence aborts the whole parse, while
 * "serverConfigs", "om" and "analytics" may be absent.
 */
internal fun createStoreConfig(json: JSONObject): PWConfig {
    val serversJson = try {
        json.getJSONArray("serverConfigs")
    } catch (_: JSONException) {
        null
    }

    // A missing "serverConfigs" array leaves servers null rather than empty; an element that is
    // not an object still throws.
    val servers = serversJson?.let { serversJson ->
            Array(serversJson.length()) { i ->
                val serverJson = serversJson.getJSONObject(i)
                createServerConfig(serverJson)
            }
        }

    val unitsJson = json.getJSONArray("adUnits")
    val units = Array(unitsJson.length()) { i ->
        val unitJson = unitsJson.getJSONObject(i)
        createAdUnit(unitJson)
    }

    val appJson = json.getJSONObject("app")
    val app = createAppConfig(appJson)

    val omConfig = try {
        json.getJSONObject("om")
    } catch (_: JSONException) {
        null
    }

    // createOMConfig accepts the possibly-null object and returns null for it, so om is null
    // whenever "om" is absent.
    val om = createOMConfig(omConfig)

    val analyticsJson = try {
        json.getJSONObject("analytics")
    } catch (_: JSONException) {
        null
    }

    val analytics = createAnalyticsSettings(analyticsJson)

    return PWConfig(
        serverConfigs = servers,
        adUnits = units,
        analytics = analytics,
        app = app,
        om = om,
    )
}

/**
 * "name" and "serverType" are required, and serverType must match a PWAdServerType constant name
 * exactly, because valueOf throws IllegalArgumentException, which no catch here handles. Missing
 * useGeo or isTest default to false, the other optional fields to null.
 */
private fun createServerConfig(json: JSONObject): PWAdServerConfig {
    return PWAdServerConfig(
        name = json.getString("name"),
        serverType = PWAdServerType.valueOf(json.getString("serverType")),
        host = try {
            json.getString("host")
        } catch (_: JSONException) {
            null
        },
        account = try {
            json.getString("account")
        } catch (_: JSONException) {
            null
        },
        useGeo = try {
            json.getBoolean("useGeo")
        } catch (_: JSONException) {
            false
        },
        isTest = try {
            json.getBoolean("isTest")
        } catch (_: JSONException) {
            false
        },
        timeout = try {
            json.getInt("timeout")
        } catch (_: JSONException) {
            null
        },
    )
}

private fun createOMConfig(json: JSONObject?): PWOMConfig? {
    if (json == null) return null

    return PWOMConfig(
        partnerName = json.getString("partnerName"),
        partnerVersion = json.getString("partnerVersion"),
        apiCode = try {
            json.getInt("apiCode")
        } catch (_: JSONException) {
            null
        }
    )
}

private fun createAnalyticsSettings(json: JSONObject?): PWAnalyticsSettings? {
    // A missing "enabled" counts as true, so an "analytics" object holding only a url yields
    // enabled settings; the JSON key "url" feeds eventURL.
    return if(json == null) return null else PWAnalyticsSettings(
        enabled = try {
            json.getBoolean("enabled")
        } catch (_: JSONException) {
            true
        },
        eventURL = try {
            json.getString("url")
        } catch (_: JSONException) {
            null
        },
        samplingRate = try {
            json.getDouble("samplingRate")
        } catch (_: JSONException) {
            null
        }
    )
}

// ====================================  Ad Unit  ====================================

private fun createAdUnit(json: JSONObject): PWAdUnit {
    // Only "name", "gadUnitId" and "mode" are required; missing arrays or objects become null
    // fields, not empty ones.
    val configsJson = try {
        json.getJSONArray("adUnitConfigs")
    } catch (_: JSONException) {
        null
    }

    val configs = configsJson?.let {
        Array(configsJson.length()) { i ->
            val configJson = configsJson.getJSONObject(i)
            createUnitConfig(configJson)
        }
    }

    val refreshJson = try {
        json.getJSONObject("refresh")
    } catch (_: JSONException) {
        null
    }

    val refresh = refreshJson?.let { createBannerRefresh(it) }

    val sizesJson = try {
        json.getJSONArray("gadSizes")
    } catch (_: JSONException) {
        null
    }

    val sizes = sizesJson?.let {
        Array(sizesJson.length()) { i ->
            val sizeJson = sizesJson.getJSONObject(i)
            createSize(sizeJson)
        }
    }

    val biddingJson = try {
        json.getJSONObject("bidding")
    } catch (_: JSONException) {
        null
    }

    val bidding = biddingJson?.let { createBidding(it) }

    val customTargetsJson = try {
        json.getJSONObject("customTargets")
    } catch (_: JSONException) {
        null
    }

    val customTargets = customTargetsJson?.let { createCustomTargets(it) }

    return PWAdUnit(
        name = json.getString("name"),
        adUnitConfigs = configs,
        gadUnitId = json.getString("gadUnitId"),
        appLovinUnitId = try {
            json.getString("appLovinUnitId")
        } catch (_: JSONException) {
            null
        },
        appLovinRatio = try {
            json.getDouble("appLovinRatio")
        } catch (_: JSONException) {
            null
        },
        gadSizes = sizes,
        includeNative = try {
            json.getBoolean("includeNative")
        } catch (_: JSONException) {
            false
        },
        mode = PWAdMode.valueOf(json.getString("mode")),
        bidding = bidding,
        strategy = try {
            // Only a missing "strategy" key falls back to Priority; a present but unknown name
            // makes valueOf throw IllegalArgumentException, which this catch does not handle.
            PWAdBidStrategyType.valueOf(json.getString("strategy"))
        } catch (_: JSONException) {
            PWAdBidStrategyType.Priority
        },
        refresh = refresh,
        autoRefreshInterval = try {
            // The JSON key is "autorefreshTime", separate from the "refresh" object read above.
            json.getDouble("autorefreshTime")
        } catch (_: JSONException) {
            null
        },
        customTargets = customTargets
    )
}

/**
 * "serverConfig" and "adUnitId" are required strings; "adSizes" is optional, and each entry goes
 * through createSize.
 */
private fun createUnitConfig(json: JSONObject): PWAdUnitConfig {
    val sizesJson = try {
        json.getJSONArray("adSizes")
    } catch (_: JSONException) {
        null
    }

    val sizes = sizesJson?.let {
        Array(sizesJson.length()) { i ->
            val sizeJson = sizesJson.getJSONObject(i)
            createSize(sizeJson)
        }
    }

    return PWAdUnitConfig(
        serverConfig = json.getString("serverConfig"),
        adUnitId = json.getString("adUnitId"),
        adSizes = sizes
    )
}

/**
 * Both dimensions are required ints, so a size entry lacking either aborts the whole config parse.
 */
private fun createSize(json: JSONObject): PWAdSize = PWAdSize(width = json.getInt("width"), height = json.getInt("height"))

/**
 * Unlike the other builders, any exception raised in here is swallowed, and the unit gets null
 * bidding instead of failing the parse.
 */
private fun createBidding(json: JSONObject): PWAdUnitBidding? {
    return try {
        val networksJson = try {
            json.getJSONArray("networks")
        } catch (_: JSONException) {
            null
        }

        val networks = networksJson?.let {
            Array(networksJson.length()) { i ->
                val serverName = networksJson.getString(i)
                // Names matching no serverName map to null, so a two-name array where only the
                // first matches gives [constant, null], and filterIsInstance below drops the null.
                PWAdNetworkType.values().firstOrNull { it.serverName == serverName }
            }
        }

        PWAdUnitBidding(
            adNetworks = (networks?.filterIsInstance<PWAdNetworkType>() ?: emptyList()).toTypedArray(),
            floor = try {
                // The JSON key "multiplier" feeds the floor field.
                json.getDouble("multiplier")
            } catch (_: JSONException) {
                null
            },
            timeout = try {
                json.getDouble("timeout")
            } catch (_: JSONException) {
                null
            },
        )
    } catch (_: Exception) {
        null
    }
}

/**
 * Copies every key of "customTargets" into a plain string map; a key whose value getString rejects
 * is skipped rather than failing the map.
 */
private fun createCustomTargets(json: JSONObject): Map<String, String> {
    val map: MutableMap<String, String> = mutableMapOf()

    json.keys().forEach { key ->
        val value = try {
            json.getString(key)
        } catch (_: JSONException) {
            return@forEach
        }

        map[key] = value
    }

    return map
}

private fun createBannerRefresh(json: JSONObject): PWBannerRefresh {
    return PWBannerRefresh(
        cooldown = try {
            json.getInt("autoTime")
        } catch (_: JSONException) {
            null
        },
        time = try {
            json.getInt("manualTime")
        } catch (_: JSONException) {
            null
        },
        attempts = try {
            json.getInt("manualCount")
        } catch (_: JSONException) {
            null
        },
    )
}

// ====================================  App Config  ====================================

private fun createAppConfig(json: JSONObject): PWAppConfig {
    // Only "gamAppId" is required; "categories" is read as a list of strings and stays null when
    // absent.
    val categoriesJson = try {
        json.getJSONArray("categories")
    } catch (_: JSONException) {
        null
    }

    val categories = categoriesJson?.let { categoriesJson ->
        List(categoriesJson.length()) { i -> categoriesJson.getString(i) }
    }

    return PWAppConfig(
        gamAppId = json.getString("gamAppId"),
        appLovinAppId = try {
            json.getString("appLovinAppId")
        } catch (_: JSONException) {
            null
        },
        storeUrl = try {
            json.getString("storeUrl")
        } catch (_: JSONException) {
            null
        },
        categories = categories,
    )
}
