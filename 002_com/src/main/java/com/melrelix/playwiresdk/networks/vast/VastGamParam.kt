/*
 * Defines each query parameter of the Google Ad Manager VAST request as an enum entry. An entry
 * either has a fixed value or overrides getValue to read the app config, the unit network config
 * or the loader's targeting. toKeyValueString pairs getName with getValue, and PMVastGamNetwork
 * joins these pairs across all entries in declaration order.
 */
package com.melrelix.playwiresdk.networks.vast

import android.net.Uri
import com.melrelix.playwiresdk.ads.GAMRequestCreator
import com.melrelix.playwiresdk.config.PMConfig
import com.melrelix.playwiresdk.config.PMConfigUnit
import com.melrelix.playwiresdk.config.PMConfigUnitNetwork
import com.melrelix.playwiresdk.loader.PMAdLoaderConfiguration
import java.net.URLEncoder

/**
 * value is the constant sent by entries that don't override getValue. Entries that do override it
 * pass an empty string that is never read.
 */
internal enum class VastGamParam(val value: String) {
    iu("") {
        override fun getValue(
            config: PMConfig,
            configUnit: PMConfigUnit,
            configUnitNetwork: PMConfigUnitNetwork,
            loaderConfiguration: PMAdLoaderConfiguration?
        ): String {
            // The ad unit code from the vastGam block, or an empty string when that block is
            // absent. It is inserted without URL encoding.
            return configUnitNetwork.vastGam?.code ?: ""
        }
    },
    url("") {
        override fun getValue(
            config: PMConfig,
            configUnit: PMConfigUnit,
            configUnitNetwork: PMConfigUnitNetwork,
            loaderConfiguration: PMAdLoaderConfiguration?
        ): String {
            // Builds a domain-like value from the store URL's id parameter. For example,
            // id=com.example.game gives com.example.game.adsenseformobileapps.com; with no id the
            // value becomes .adsenseformobileapps.com.
            val idRequest = getIdQueryParam(config.app?.storeUrl)
            System.out.print(idRequest)
            return URLEncoder.encode("$idRequest.adsenseformobileapps.com", "UTF-8")
        }
    },
    description_url("") {
        override fun getValue(
            config: PMConfig,
            configUnit: PMConfigUnit,
            configUnitNetwork: PMConfigUnitNetwork,
            loaderConfiguration: PMAdLoaderConfiguration?
        ): String {
            // A missing publisher URL produces an empty value, giving description_url=.
            val publisherUrl = config.app?.publisherUrl ?: ""
            return URLEncoder.encode(publisherUrl, "UTF-8")
        }
    },
    env("vp"),
    gdfp_req("1"),
    output("xml_vast4"),
    sz("640x480"),
    unviewed_position_start("1"),
    /**
     * The enum name carries a leading underscore, so getName supplies the query key impl instead.
     */
    _impl("s") {
        override fun getName(): String {
            return "impl"
        }
    },
    nofb("1"),
    cust_params("") {
        override fun getValue(
            config: PMConfig,
            configUnit: PMConfigUnit,
            configUnitNetwork: PMConfigUnitNetwork,
            loaderConfiguration: PMAdLoaderConfiguration?
        ): String {
            // Targeting is built by GAMRequestCreator from the loader's targeting, which is null
            // without a loader configuration. It is flattened to k=v pairs joined by & and then
            // encoded as a whole. For example, {a=1, b=2} becomes a%3D1%26b%3D2, which keeps the
            // separators inside this one parameter.
            val targeting = GAMRequestCreator().targeting(
                loadTargeting = loaderConfiguration?.targeting?.targeting
            )
            val custParams = targeting.entries.joinToString("&") { pair -> "${pair.key}=${pair.value}" }
            return URLEncoder.encode(custParams, "UTF-8")
        }
    };


    /**
     * Defaults to the enum constant's name, so each entry's name doubles as its query key.
     */
    open fun getName(): String {
        return name
    }

    open fun getValue(
        config: PMConfig,
        configUnit: PMConfigUnit,
        configUnitNetwork: PMConfigUnitNetwork,
        loaderConfiguration: PMAdLoaderConfiguration?
    ): String {
        return this.value
    }

    /**
     * Example: sz yields sz=640x480. The value is inserted exactly as returned, so each entry must
     * encode its own value.
     */
    fun toKeyValueString(
        config: PMConfig,
        configUnit: PMConfigUnit,
        configUnitNetwork: PMConfigUnitNetwork,
        loaderConfiguration: PMAdLoaderConfiguration?
    ): String {
        return "${getName()}=${getValue(config, configUnit, configUnitNetwork, loaderConfiguration)}"
    }

    // Extracts the "id" query parameter from the store URL, or "" if absent

    internal fun getIdQueryParam(storeUrl: String?): String {
        if (storeUrl === null) return ""
        // A parse exception is caught and treated like a missing URL.
        val uri: Uri? = try {
            Uri.parse(storeUrl)
        } catch (exception: Exception) {
            null
        }
        if (uri === null) return ""
        val idQuery: String? = uri.getQueryParameter("id")
        if (idQuery === null) return ""
        return idQuery
    }

}
