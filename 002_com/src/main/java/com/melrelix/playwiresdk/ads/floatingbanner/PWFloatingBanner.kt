package com.melrelix.playwiresdk.ads.floatingbanner

import android.view.View
import android.view.ViewGroup

import com.melrelix.playwiresdk.ads.PMAd
import com.melrelix.playwiresdk.ads.PWAdViewPresenter
import com.melrelix.playwiresdk.ads.PWAdViewPresenterDelegate
import com.melrelix.playwiresdk.ads.adplayerview.PWAdPlayerView
import com.melrelix.playwiresdk.ads.adplayerview.PWAdPlayerViewDelegate
import com.melrelix.playwiresdk.ads.floatingbanner.FloatingBannerState.*
import com.melrelix.playwiresdk.ads.view.banner.PMBannerAd
import com.melrelix.playwiresdk.ads.view.banner.PWBannerAdDelegate

/**
 * Moves the presenter's banner between a caller-supplied inline container and a corner-docked
 * floating view, routing delegates to match.
 */
internal class PWFloatingBanner(
    private val presenter: PWAdViewPresenter,
    private val floatingView: PWFloatingView
): PWAdViewPresenterDelegate, PWBannerAdDelegate, PWAdPlayerViewDelegate {

    // region Configuration

    var preferredCorner = FloatingViewCorner.BOTTOM_RIGHT

    /**
     * Each state change is followed by setupBannerDelegate so player and banner events reach the
     * current owner.
     */
    private var state: FloatingBannerState = FloatingBannerState.PREPARING

    private var _inlineView: ViewGroup? = null

    var inlineView: ViewGroup?
        get() = _inlineView
        set(value) {
            // Do nothing unless something has changed
            if (this._inlineView == value) return
            when (this.state) {
                // Case a. We should simply set the inline container
                PREPARING -> presenter.setBannerHolder(value)
                // Case b. Replace the container, and advance the state if a holder is set
                PREPARED ->{
                    presenter.setBannerHolder(value)
                    if (value != null) {
                        this.state = INLINE
                        (presenter.banner?.adView as? PWAdPlayerView)?.delegate =
                            presenter
                    }
                }
                // Case c. if we are inline, replace the container; if cleared, move to the corner
                //          and set the cornered state
                INLINE -> {
                    // With no previous inline view the state stays INLINE and only _inlineView is
                    // updated below.
                    if (this._inlineView != null) {
                        val oldInlineView = this._inlineView!!
                        floatingView.visibility = View.VISIBLE
                        // The floating view is first laid over the old container so the banner
                        // moves from where it was shown.
                        floatingView.layoutSuperimposed(oldInlineView)

                        if (value != null) {
                            presenter.setBannerHolder(value)
                            floatingView.layoutSuperimposed(value)
                            // Hidden again because the new inline container hosts the banner.
                            floatingView.visibility = View.INVISIBLE
                        } else {
                            // When the inline view is cleared, the floating view itself becomes
                            // the holder, docked to preferredCorner.
                            presenter.setBannerHolder(floatingView)
                            floatingView.layoutCornered(preferredCorner)
                            this.state = CORNERED
                            setupBannerDelegate()
                        }
                    }
                }
                CORNERED -> {
                    // Case d. If we are cornered, clear cornered status, set it, use it, set state.
                    if (value != null) {
                        floatingView.layoutSuperimposed(value)
                        // Hidden again because the inline container now hosts the banner.
                        floatingView.visibility = View.INVISIBLE
                        this.state = INLINE
                        setupBannerDelegate()
                        presenter.setBannerHolder(value)
                    }
                }
            }

            // Stored in every state, even when the current state ignored the change.
            this._inlineView = value
        }

    // endregion Configuration

    init {
        // Registered before initializeState so later banner swaps re-derive the state.
        presenter.setDelegate(this)
        this.floatingView.visibility= View.INVISIBLE
        initializeState()
    }

    // Private helpers

    // Initializes the state based on the initial state of presenter and floating view.
    // Possible states: preparing, prepared, inline, corner
    private fun initializeState() {
        // Each check stops at the first missing condition, so the state only advances as far as
        // the presenter supports.
        this.state = PREPARING
        this.floatingView.visibility= View.INVISIBLE
        if (presenter.banner != null) {
            this.state = PREPARED
        } else {
            return
        }
        if (presenter.bannerHolder != null) {
            this.state = INLINE
            setupBannerDelegate()
        } else {
            return
        }
        // A holder identical to floatingView means cornered; any other holder means inline.
        if (presenter.bannerHolder  == floatingView) {
            this.floatingView.visibility= View.VISIBLE
            this.state = CORNERED
            setupBannerDelegate()
        } else {
            return
        }
    }

    private fun setupBannerDelegate() {
        // With as?, a banner whose adView is not a PWAdPlayerView only has its banner delegate
        // updated.
        val adView = presenter.banner?.adView as? PWAdPlayerView
        val banner = presenter.banner
        // Inline, the presenter handles player and banner events; cornered, this class does;
        // otherwise both are detached.
        when (this.state) {
            INLINE -> {
                adView?.delegate = presenter
                presenter.banner?.delegate= presenter
            }
            CORNERED -> {
                adView?.delegate = this
                presenter.banner?.delegate= this
            }
            else -> {
                adView?.delegate = null
                presenter.banner?.delegate= null
            }
        }
    }

    // region Cleanup

    fun cleanup() {
        this.presenter.cleanup()
        this.floatingView.visibility = View.INVISIBLE
        // State is reset before inlineView is cleared, so the setter takes the PREPARING branch
        // and only clears the presenter's holder.
        this.state = PREPARING
        this.inlineView = null
    }

    // endregion Cleanup

    // region PWAdViewPresenterDelegate

    override fun didChangeAdPresenterBanner(
        presenter: PWAdViewPresenter,
        oldBanner: PMBannerAd?,
        newBanner: PMBannerAd?,
    ) {
        // If the old banner was swapped to null, re-inject the inline view.
        if (oldBanner != null && newBanner == null) {
            presenter.setBannerHolder(this._inlineView)
        }
        // The state is recomputed from the presenter after every banner swap.
        initializeState()
    }

    // endregion PWAdViewPresenterDelegate


    // region PWBannerAdDelegate

    override fun bannerAdFinishedPlaying(banner: PMBannerAd) {
        // Only the cornered banner is handled here; inline events go to the presenter.
        if (this.state == CORNERED) {
            floatingView.exitFullScreen()
        }
    }

    override fun adImpressed(ad: PMAd) {}

    override fun adClicked(ad: PMAd) {}

    // endregion PWBannerAdDelegate

    // region PWAdPlayerViewDelegate

    override fun closePressed(adPlayerView: PWAdPlayerView) {}

    override fun fullScreenPressed(adPlayerView: PWAdPlayerView) {
        // Full-screen presses are acted on only while cornered.
        if (this.state == CORNERED) {
            floatingView.resolveFullScreen()
        }
    }

    // endregion PWAdPlayerViewDelegate
}
