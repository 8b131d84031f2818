package com.melrelix.playwiresdk.ads

/**
 * PWAdViewPresenterViewHolder is an interface for view handler actions on banner presentation.
 */
interface PWAdViewPresenterViewHolder {
    // Tells the view holder it's about to start presenting an ad.
    fun willStartPresentingAd(presenter: PWAdViewPresenter, refresh: Boolean)

    // Tells the view holder it ended presenting an ad.
    fun didEndPresentingAd(presenter: PWAdViewPresenter, willRefresh: Boolean)
}
