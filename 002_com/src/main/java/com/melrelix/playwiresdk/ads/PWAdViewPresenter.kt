package com.melrelix.playwiresdk.ads

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.melrelix.playwiresdk.ads.adplayerview.PWAdPlayerView
import com.melrelix.playwiresdk.ads.adplayerview.PWAdPlayerViewDelegate
import com.melrelix.playwiresdk.ads.view.banner.PMBannerAd
import com.melrelix.playwiresdk.ads.view.banner.PWBannerAdDelegate
import com.melrelix.playwiresdk.loader.PMBannerAdLoader
import com.melrelix.playwiresdk.loader.PWAdLoaderBuilder

/**
 * PWAdViewPresenter manages an ad holder view and its presentation logic.
 */
class PWAdViewPresenter(
        private val bannerLoader: PMBannerAdLoader
) : PWBannerAdDelegate, PWAdPlayerViewDelegate, DefaultLifecycleObserver {

    // Delegate to receive notifications about banner changes.
    var delegate: PWAdViewPresenterDelegate? = null

    private var _bannerHolder: ViewGroup? = null
    val bannerHolder: ViewGroup?
        get() = _bannerHolder

    private var windowManager: WindowManager? = null
    private var isFullScreen = false

    internal var banner: PMBannerAd? = null
        private set

    // Updates `banner` and notifies delegate (if any).
    private fun updateBanner(newBanner: PMBannerAd?) {
        // A fullscreen ad view first goes back from its window to the holder, where it is replaced.
        exitFullscreen()
        // The field is updated before any view work, so holder callbacks and the delegate already
        // see the new banner.
        val oldBanner = banner
        banner = newBanner
        // The presenter hears the new banner's media end and its player's fullscreen presses.
        newBanner?.delegate = this
        (newBanner?.getAdView() as? PWAdPlayerView)?.delegate = this

        // Without a holder only the field changes; the ad view is attached later by
        // setBannerHolder.
        bannerHolder?.also { container ->
            if (oldBanner != null) {
                // Remove the old ad.
                remove(oldBanner.getAdView())
                // Notify holder about the dismissal.
                (container as? PWAdViewPresenterViewHolder)?.didEndPresentingAd(this, newBanner != null)
            }

            // The old view is removed before the new one is added; the flags tell the holder
            // whether one ad is replacing another.
            if (newBanner != null) {
                // Notify holder about presentation.
                (container as? PWAdViewPresenterViewHolder)?.willStartPresentingAd(this, oldBanner != null)
                // Add the new ad to the container.
                present(newBanner.getAdView(), container)
            }
        }

        // Pass the data to listeners.
        delegate?.didChangeAdPresenterBanner(this, oldBanner, newBanner)
    }

    // Use this constructor with a banner loader you want to reuse.
    init {
        // Actually start ad loading.
        bannerLoader.load { updateBanner(it) }
        // Observe lifecycle if we're in AppCompatActivity.
        ((bannerLoader.context as? AppCompatActivity)?.lifecycle)?.addObserver(this)
    }

    // Use this constructor when you just want a simple interface.
    constructor(context: Context, adUnitName: String) : this(PWAdLoaderBuilder(adUnitName).buildBannerAdLoader(context))

    // Update banner holder object and create / remove an ad view if necessary.
    fun setBannerHolder(bannerHolder: ViewGroup?) {
        // A fullscreen ad view first goes back from its window to its current holder.
        exitFullscreen()
        val previousHolder = _bannerHolder
        _bannerHolder = bannerHolder
        // The holder is stored even with no banner, so a banner arriving later is presented in it.
        val banner = banner ?: return

        // Only a move between two holders counts as a context change; first attach and detach to
        // null skip both context calls, which this one flag keeps paired.
        val didContextChange = (_bannerHolder != null) && (previousHolder != null)
        previousHolder?.apply {
            if (didContextChange) {
                // Inform banner that it can temporarily remove the ad view due to context change.
                banner.willStartContextChange()
            }

            // Remove ad view from the container.
            remove(banner.getAdView())
            // Notify holder about the dismissal.
            (this as? PWAdViewPresenterViewHolder)?.didEndPresentingAd(this@PWAdViewPresenter, false)
        }

        _bannerHolder?.apply {
            // Notify holder about presentation.
            (this as? PWAdViewPresenterViewHolder)?.willStartPresentingAd(this@PWAdViewPresenter, false)
            // Add the ad to the container.
            present(banner.getAdView(), this)
            if (didContextChange) {
                // Inform banner that it can undo its context change.
                banner.didEndContextChange()
            }
        }
    }

    // Add ad view to a container.
    private fun present(bannerView: ViewGroup, bannerHolder: ViewGroup) {
        // Any existing layout params are replaced so the ad fills the holder.
        bannerView.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        )
        // addView throws if the view still has a parent, hence the removals before every present.
        bannerHolder.addView(bannerView)
    }

    // Remove ad view from the container.
    private fun remove(bannerView: ViewGroup) {
        // Detaches from whatever parent holds the view, which may be another holder; does nothing
        // when unattached.
        bannerView.parent?.also { (it as? ViewGroup)?.removeView(bannerView) }
    }

    internal fun resolveFullScreen() {
        val bannerHolder = bannerHolder?.also { it.context ?: return } ?: return
        val banner = banner ?: return

        // isFullScreen toggles: true means the ad view sits in its own window rather than in the
        // holder.
        if (isFullScreen) { // Close fullscreen mode.
            bannerHolder.also {
                // Tell the banner that it is being removed from and re-added to the view hierarchy.
                banner.willStartContextChange()

                // Remove the ad view from window.
                windowManager?.removeViewImmediate(banner.getAdView())
                // Re-add the ad view to its container.
                present(banner.getAdView(), it)

                // Tell the banner its service is back.
                banner.didEndContextChange()

                // Change the state so the next click will re-enter fullscreen.
                isFullScreen = false
            }
        } else {
            var context = bannerHolder.context
            // Kept so closing removes the view from the same window manager.
            windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            // Not focusable, so key input still reaches the activity window underneath.
            val params  = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            )

            params.gravity = Gravity.TOP or Gravity.START

            // Tell the banner that it is being removed from and re-added to the view hierarchy.
            banner.willStartContextChange()

            // Remove the ad view from its container.
            (banner.getAdView().parent as? ViewGroup)?.also { it.removeView(banner.getAdView()) }
            // Add the ad view to the window.
            windowManager?.addView(banner.getAdView(), params)

            // Tell the banner its service is back.
            banner.didEndContextChange()

            // Change the state so the next click will exit fullscreen.
            isFullScreen = true
        }
    }

    internal fun exitFullscreen() {
        // Does nothing unless the ad view is in fullscreen.
        if (!isFullScreen) { return }

        banner?.also {
            // Remove the ad view from window.
            windowManager?.removeViewImmediate(it.getAdView())
            windowManager = null
            // Re-add the ad view to its container.
            bannerHolder?.also { holder -> present(it.getAdView(), holder) }
        }
        isFullScreen = false
    }

    // Call this function when your view holder is deallocated.
    fun cleanup() {
        // Order matters: banner must still be set when setBannerHolder(null) runs, or it returns
        // early and leaves the ad view in the holder.
        banner?.cleanup()
        setBannerHolder(null)
        banner = null
    }

    // Receive fullscreen notifications.
    override fun fullScreenPressed(adPlayerView: PWAdPlayerView) {
        // Each press toggles between the holder and the fullscreen window.
        resolveFullScreen()
    }

    // Receive close button notifications.
    override fun closePressed(adPlayerView: PWAdPlayerView) {
        // Do nothing (close button != fullscreen button).
    }

    // Receive finish playing notifications.
    override fun bannerAdFinishedPlaying(banner: PMBannerAd) {
        exitFullscreen()
    }

    // Resume the stream when activity is resumed.
    override fun onResume(owner: LifecycleOwner) {
        (banner?.getAdView() as? PWAdPlayerView)?.resume()
    }

    // Pause the stream when activity is paused.
    override fun onPause(owner: LifecycleOwner) {
        (banner?.getAdView() as? PWAdPlayerView)?.pause()
    }

    // Remaining lifecycle callbacks need no handling.
    override fun onCreate(owner: LifecycleOwner) {}
    override fun onStart(owner: LifecycleOwner) {}
    override fun onStop(owner: LifecycleOwner) {}
    override fun onDestroy(owner: LifecycleOwner) {}

    // Do nothing when notified about impressions.
    override fun adImpressed(ad: PMAd) {}

    // Do nothing when notified about clicks.
    override fun adClicked(ad: PMAd) {}
}
