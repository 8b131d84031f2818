/*
 * Mock banner that builds its PMMockBannerView on the first getAdView call and returns that same
 * view afterwards. Name and size come from the loader's config unit, falling back to "banner" and
 * the 320x50 default. The context-change and cleanup hooks do nothing.
 */
package com.melrelix.playwiresdk.networks.mock

import android.app.Activity
import android.view.ViewGroup
import com.melrelix.playwiresdk.ads.PMInternalAd
import com.melrelix.playwiresdk.ads.PWAdDelegate
import com.melrelix.playwiresdk.ads.view.banner.PMBannerAd
import com.melrelix.playwiresdk.config.PMConfigUnitSize
import com.melrelix.playwiresdk.loader.PMAdLoader
import com.melrelix.playwiresdk.loader.PMBannerAdLoader
import com.melrelix.playwiresdk.networks.PMNetwork

internal class PMMockBanner(
    override val adLoader: PMAdLoader,
    override val network: PMNetwork
) : PMBannerAd, PMInternalAd {

    override var delegate: PWAdDelegate? = null

    override val isVideo: Boolean
        get() = false

    private var bannerView: PMMockBannerView? = null

    override fun getAdView(): ViewGroup {
            val adUnitName = adLoader.configUnit?.name ?: "banner"
            val adUnitSize = adLoader.configUnit?.size ?: PMConfigUnitSize.Default._320x50
            val context = (adLoader as? PMBannerAdLoader)?.context ?: Activity()

            // Name, size and context are worked out on every call but used only here, so later
            // config changes do not alter the cached view.
            if (bannerView == null) {
                bannerView = PMMockBannerView(context, adUnitName, adUnitSize)
            }
            return bannerView!!
        }

    override fun willStartContextChange() {

    }

    override fun didEndContextChange() {

    }
    override fun cleanup() {
    }
}
