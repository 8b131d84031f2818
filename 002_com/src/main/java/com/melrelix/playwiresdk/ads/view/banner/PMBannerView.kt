/*
 * Hosts banners inside a frame layout through a presenter built from the loader. Init registers
 * this view as both the presenter's holder and its delegate. Each time the presenter swaps
 * banners, the new banner and its player view get the presenter as their delegate.
 */
package com.melrelix.playwiresdk.ads.view.banner

import android.content.Context
import android.widget.FrameLayout

import com.melrelix.playwiresdk.ads.PWAdViewPresenter
import com.melrelix.playwiresdk.ads.PWAdViewPresenterDelegate
import com.melrelix.playwiresdk.ads.adplayerview.PWAdPlayerView
import com.melrelix.playwiresdk.loader.PMBannerAdLoader

internal class PMBannerView(context: Context, bannerLoader: PMBannerAdLoader) : FrameLayout(context),
        PWAdViewPresenterDelegate {
    private val presenter = PWAdViewPresenter(bannerLoader)

    init {
        presenter.setBannerHolder(this)
        presenter.delegate = this
    }

    override fun didChangeAdPresenterBanner(
            presenter: PWAdViewPresenter,
            oldBanner: PMBannerAd?,
            newBanner: PMBannerAd?
    ) {
        // Both assignments are null-safe, so a null new banner leaves nothing rewired.
        newBanner?.delegate = presenter
        (newBanner?.getAdView() as? PWAdPlayerView)?.delegate = presenter
    }
}
