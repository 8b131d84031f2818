package com.melrelix.playwiresdk.ads

import com.melrelix.playwiresdk.ads.view.banner.PMBannerAd

/**
 * PWAdViewPresenterDelegate is an interface for banner update notifications.
 */
interface PWAdViewPresenterDelegate {
    // Notifies the delegate when the ad presenter has changed the banner.
    fun didChangeAdPresenterBanner(presenter: PWAdViewPresenter, oldBanner: PMBannerAd?, newBanner: PMBannerAd?)
}
