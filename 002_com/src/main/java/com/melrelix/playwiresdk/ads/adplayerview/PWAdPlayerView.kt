/*
 * A RelativeLayout that frames ad content with overlay controls: an "Ad" icon, a mute toggle,
 * countdown text and a loading spinner, plus either a fullscreen icon (MINIPLAYER) or a countdown
 * close button (FULLSCREEN). The constructor builds the children in setupLayout and then positions
 * them with setupLayoutRules for the current orientation. The first draw that finds no hidden
 * ancestor reports the impression on the ad and calls startAdContent. Subclasses override hooks
 * such as startAdContent, onMutePressed, pause, resume and close, and button presses go to the
 * delegate. startLoading arms a background Timer that reveals the close button on the main thread
 * unless stopLoading cancels it first.
 */
package com.melrelix.playwiresdk.ads.adplayerview

import android.content.Context
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.melrelix.playwiresdk.R
import com.melrelix.playwiresdk.ads.PMAd
import com.melrelix.playwiresdk.ads.view.banner.PMBannerAd
import java.util.Timer
import java.util.TimerTask

/**
 * The layout type is fixed at construction and decides which optional controls exist, so
 * countdownCloseButton is non-null only for FULLSCREEN and fullscreenIcon only for MINIPLAYER.
 */
open class PWAdPlayerView(
    context: Context, internal val ad: PMAd, internal val layout: Layout.Type
) : RelativeLayout(context) {

    /**
     * Added first in setupLayout, so every later child is drawn on top of it.
     */
    internal lateinit var adContentContainer: RelativeLayout // Ad Content gets filled here

    /**
     * Non-null only from startLoading until the task fires or stopLoading cancels it; it is
     * touched both from the Timer's own thread and from the main thread.
     */
    private var loadingTimer: Timer? = null
    /**
     * Milliseconds: the configured seconds times 1000, e.g. 5 gives 5000; with no config unit or
     * no configured value it falls back to 15 * 1000 = 15000, so it is 0 only when the config says
     * 0.
     */
    internal val timeToClose get() = ad.adLoader.configUnit?.timeToClose?.times(1000) ?: (timeToCloseDefault * 1000)
    /**
     * Receives fullScreenPressed and closePressed with this view; while null, those presses reach
     * no delegate.
     */
    internal var delegate: PWAdPlayerViewDelegate? = null
    internal var countdownCloseButton: CountdownCloseButton? = null
    private var fullscreenIcon: ImageView? = null // Only for miniplayer
    private lateinit var adImageView: ImageView // "Ad" Image
    private lateinit var muteButton: CheckBox // Video ad mute
    private lateinit var countdownTextView: TextView
    private lateinit var loadingView: LoadingView

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set only by checkIfFullyVisible and never reset, so the impression and startAdContent run at
     * most once per instance.
     */
    private var impressed = false // Flag to check impression only once

    /**
     * Changing it reapplies visibility to every control at once through setControls.
     */
    internal var showControls = true // Flag to allow to hide all controls for Video Ad
        set(value) {
            field = value
            setControls()
        }

    /**
     * The close button shows only when this and showControls are both true.
     */
    internal var showClose = true // Flag to allow to hide close button
        set(value) {
            field = value
            setControls()
        }

    /**
     * setupLayout must run first: the rules read the lateinit views and the ids generated there.
     */
    init {
        setupLayout()
        setupLayoutRules(resources.configuration.orientation)
    }

    // Set up all the layout and its properties that are not connected with constraints.
    // Container (PWAdPlayerView) that wraps any ad content
    internal open fun setupLayout() {
        setBackgroundColor(Color.BLACK)

        // Container for any ad content which is located on top of the "Ad" image
        adContentContainer = RelativeLayout(context)

        // Web/Video content loading
        loadingView = LoadingView(context)
        // Views get generated ids only where a RelativeLayout rule may point at them (BELOW,
        // ABOVE, RIGHT_OF, LEFT_OF).
        loadingView.id = generateViewId()
        loadingView.visibility = View.INVISIBLE

        // Just an image with "Ad" label
        adImageView = ImageView(context)
        adImageView.setImageResource(R.drawable.ad_icon)
        adImageView.id = generateViewId()

        // Video Ad countdown text
        countdownTextView = TextView(context)
        // Starts blank; setCountdown fills it later.
        countdownTextView.text = ""
        countdownTextView.setTextColor(Color.WHITE)
        countdownTextView.gravity = Gravity.CENTER

        // Both icon choices are picked by layout type up front so the checked-change listener
        // below can swap between them.
        val muteIcon = when(layout) {
            Layout.Type.MINIPLAYER -> R.drawable.volume_mute_icon_mini
            Layout.Type.FULLSCREEN -> R.drawable.volume_mute_icon
        }
        val lowVolumeIcon = when(layout) {
            Layout.Type.MINIPLAYER -> R.drawable.volume_low_icon_mini
            Layout.Type.FULLSCREEN -> R.drawable.volume_low_icon
        }
        muteButton = CheckBox(context)
        muteButton.id = generateViewId()
        muteButton.setButtonDrawable(lowVolumeIcon)
        // Checked means muted: checked shows the mute icon, unchecked the low-volume icon, and
        // isMuted reads this same state.
        muteButton.setOnCheckedChangeListener { button, isChecked ->
            val newDrawable = if (isChecked) {
                muteIcon
            } else {
                lowVolumeIcon
            }
            button.setButtonDrawable(newDrawable)
        }
        // A CompoundButton toggles its checked state before the click listener runs, so
        // onMutePressed already sees the new isMuted value.
        muteButton.setOnClickListener { onMutePressed() }

        // Add order sets the drawing order: the content container is at the bottom, the loading
        // view covers it, and the fullscreen icon or close button added below ends up on top.
        addView(adContentContainer)
        addView(adImageView)
        addView(countdownTextView)
        addView(muteButton)
        addView(loadingView)

        // Miniplayer - in place of the close button it has a fullscreen button
        if (layout == Layout.Type.MINIPLAYER) {
            fullscreenIcon = ImageView(context)
            fullscreenIcon?.let { icon ->
                icon.setImageResource(R.drawable.fullscreen_icon)
                // Passes this view so the delegate knows which player asked to go fullscreen.
                icon.setOnClickListener { delegate?.fullScreenPressed(this) }
                addView(icon)
            }
        }
        // Fullscreen - at the top there is a close button + countdown
        if (layout == Layout.Type.FULLSCREEN) {
            // The button gets the configured value in seconds with 0 as its fallback, not the
            // millisecond timeToClose.
            countdownCloseButton = CountdownCloseButton(context, ad.adLoader.configUnit?.timeToClose ?: 0)
            countdownCloseButton?.let { button ->
                button.id = generateViewId()
                // A tap goes through close(), which notifies the delegate and finishes the ad.
                button.setOnClickListener { close() }
                addView(button)
            }
        }
    }

    /**
     * Runs on every frame, but the impression check stops once impressed is set.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        // Launch only on the first draw
        if (!impressed) {
            checkIfFullyVisible()
        }
    }

    /**
     * Marks the impression at the first draw where isHidden finds no INVISIBLE or GONE view from
     * here up to the root.
     */
    private fun checkIfFullyVisible() {
        // Check if this view is hidden somewhere in the parent
        if (isHidden(this)) {
            return
        }

        // Check that this view has a location in the window
        val loc = IntArray(2)
        getLocationInWindow(loc)
        if (loc.isEmpty()) {
            return
        }
        // Set before the callback so a redraw triggered inside startAdContent cannot report a
        // second impression.
        impressed = true
        viewFirstTimePresented()
    }

    /**
     * The impression is reported before the content starts, so subclasses starting playback in
     * startAdContent always follow the ping.
     */
    private fun viewFirstTimePresented() {
        ad.notifyAdImpressed()
        startAdContent()
    }

    // Check if this view is hidden by parent
    private fun isHidden(_view: ViewGroup): Boolean {
        // Walks up the parents starting with this view; the `as?` cast ends the loop at the first
        // parent that is not a ViewGroup, such as the window root. Example: a GONE FrameLayout two
        // levels up returns true and delays the impression to a later draw.
        var view: ViewGroup? = _view
        while (view != null) {
            if (view.visibility == View.INVISIBLE || view.visibility == View.GONE) {
                return true
            }
            view = view.parent as? ViewGroup
        }
        return false
    }

    // Constraints / positions / sizes of all the DOM elements and buttons
    open fun setupLayoutRules(orientation: Int) {
        when(layout) {
            Layout.Type.FULLSCREEN -> {
                // Loading view is always the center of the screen
                val loadingViewParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                loadingViewParams.addRule(CENTER_IN_PARENT)
                loadingView.layoutParams = loadingViewParams

                // Portrait
                if (orientation == ORIENTATION_PORTRAIT) {
                    // Close button location
                    val paramsCloseButton = LayoutParams(
                        dpToPx(buttonWidth),
                        dpToPx(buttonWidth)
                    )
                    paramsCloseButton.addRule(ALIGN_PARENT_START)
                    paramsCloseButton.addRule(ALIGN_PARENT_TOP)
                    // With the portrait values of 10 dp and 50 dp at density 2.0, this gives 20 px
                    // from the start edge and 100 px from the top.
                    paramsCloseButton.setMargins(
                        dpToPx(Layout.Portrait.horizontalMargin),
                        dpToPx(Layout.Portrait.verticalMargin),
                        0,
                        0
                    )
                    countdownCloseButton?.layoutParams = paramsCloseButton

                    // Countdown text view location (for videos)
                    val paramsCountDownText = LayoutParams(
                        dpToPx(adIconWidth),
                        dpToPx(adIconHeight)
                    )
                    paramsCountDownText.addRule(ALIGN_PARENT_TOP)
                    paramsCountDownText.addRule(ALIGN_PARENT_END)
                    paramsCountDownText.setMargins(
                        0,
                        dpToPx(Layout.Portrait.verticalMargin),
                        dpToPx(Layout.Portrait.horizontalMargin),
                        0
                    )
                    countdownTextView.layoutParams = paramsCountDownText

                    // Mute Button location
                    val paramsMuteButton = LayoutParams(
                        dpToPx(buttonWidth),
                        dpToPx(buttonWidth)
                    )
                    paramsMuteButton.addRule(ALIGN_PARENT_BOTTOM)
                    paramsMuteButton.addRule(ALIGN_PARENT_START)
                    paramsMuteButton.setMargins(
                        dpToPx(Layout.Portrait.horizontalMargin),
                        0,
                        0,
                        dpToPx(Layout.Portrait.verticalMargin)
                    )
                    muteButton.layoutParams = paramsMuteButton

                    // "Ad" image location
                    val paramsAdImageView = LayoutParams(dpToPx(adIconWidth), dpToPx(adIconHeight))
                    paramsAdImageView.addRule(ALIGN_PARENT_RIGHT)
                    paramsAdImageView.addRule(ALIGN_PARENT_BOTTOM)
                    paramsAdImageView.setMargins(0, 0, dpToPx(Layout.Portrait.horizontalMargin), dpToPx(Layout.Portrait.verticalMargin))
                    adImageView.layoutParams = paramsAdImageView

                    // Ad content fills the whole area between these elements.
                    val paramsAdContentContainer = LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT
                    )
                    // MATCH_PARENT combined with BELOW and ABOVE fits the content between the two
                    // controls: its top sits 50 + 24 + 8 = 82 dp from the top, and its bottom 50 +
                    // 20 + 8 = 78 dp from the bottom.
                    paramsAdContentContainer.addRule(BELOW, countdownCloseButton!!.id)
                    paramsAdContentContainer.addRule(ABOVE, adImageView.id)
                    paramsAdContentContainer.addRule(ALIGN_PARENT_START)
                    paramsAdContentContainer.addRule(ALIGN_PARENT_END)
                    paramsAdContentContainer.setMargins(
                        0,
                        dpToPx(Layout.Portrait.adContainerVerticalMargin),
                        0,
                        dpToPx(Layout.Portrait.adContainerVerticalMargin)
                    )
                    adContentContainer.layoutParams = paramsAdContentContainer

                    // Landscape
                } else {
                    // Close button location
                    val paramsCloseButton = LayoutParams(
                        dpToPx(buttonWidth),
                        dpToPx(buttonWidth)
                    )
                    paramsCloseButton.addRule(ALIGN_PARENT_START)
                    paramsCloseButton.addRule(ALIGN_PARENT_TOP)
                    paramsCloseButton.setMargins(
                        dpToPx(Layout.Landscape.horizontalMargin),
                        dpToPx(Layout.Landscape.verticalMargin),
                        0,
                        0
                    )
                    countdownCloseButton?.layoutParams = paramsCloseButton

                    // Countdown text view location (for videos)
                    val paramsCountDownText = LayoutParams(
                        dpToPx(adIconWidth),
                        dpToPx(adIconHeight)
                    )
                    paramsCountDownText.addRule(ALIGN_PARENT_TOP)
                    paramsCountDownText.addRule(ALIGN_PARENT_END)
                    paramsCountDownText.setMargins(
                        0,
                        dpToPx(Layout.Landscape.verticalMargin),
                        dpToPx(Layout.Landscape.horizontalMargin),
                        0
                    )
                    countdownTextView.layoutParams = paramsCountDownText

                    // Mute button location
                    val paramsMuteButton = LayoutParams(
                        dpToPx(buttonWidth),
                        dpToPx(buttonWidth)
                    )
                    paramsMuteButton.addRule(ALIGN_PARENT_BOTTOM)
                    paramsMuteButton.addRule(ALIGN_PARENT_START)
                    paramsMuteButton.setMargins(
                        dpToPx(Layout.Landscape.horizontalMargin),
                        0,
                        0,
                        dpToPx(Layout.Landscape.verticalMargin)
                    )
                    muteButton.layoutParams = paramsMuteButton

                    // "Ad" image location
                    val paramsAdImageView = LayoutParams(dpToPx(adIconWidth), dpToPx(adIconHeight))
                    paramsAdImageView.addRule(ALIGN_PARENT_RIGHT)
                    paramsAdImageView.addRule(ALIGN_PARENT_BOTTOM)
                    paramsAdImageView.setMargins(
                        0,
                        0,
                        dpToPx(Layout.Landscape.horizontalMargin),
                        dpToPx(Layout.Landscape.verticalMargin)
                    )
                    adImageView.layoutParams = paramsAdImageView

                    val paramsAdContentContainer = LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT
                    )
                    // Left edge at 45 + 24 + 8 = 77 dp, right edge at 45 + 25 + 8 = 78 dp; here
                    // adContainerVerticalMargin serves as the horizontal margin.
                    paramsAdContentContainer.addRule(RIGHT_OF, countdownCloseButton!!.id)
                    paramsAdContentContainer.addRule(LEFT_OF, adImageView.id)
                    paramsAdContentContainer.addRule(ALIGN_PARENT_TOP)
                    paramsAdContentContainer.addRule(ALIGN_PARENT_BOTTOM)
                    paramsAdContentContainer.setMargins(
                        dpToPx(Layout.Landscape.adContainerVerticalMargin),
                        0,
                        dpToPx(Layout.Landscape.adContainerVerticalMargin),
                        0
                    )
                    adContentContainer.layoutParams = paramsAdContentContainer
                }
            }
            // The miniplayer keeps its controls in one bottom row, with the fullscreen icon in the
            // top corner and the content above the row.
            Layout.Type.MINIPLAYER -> {
                //  Ad Content
                val paramsAdContentContainer = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
                )
                paramsAdContentContainer.addRule(ALIGN_PARENT_START)
                paramsAdContentContainer.addRule(ALIGN_PARENT_END)
                paramsAdContentContainer.addRule(ABOVE, adImageView.id)
                paramsAdContentContainer.addRule(ALIGN_PARENT_TOP)
                // These margins skip dpToPx, so they are 8 raw pixels, not 8 dp.
                paramsAdContentContainer.setMargins(0, 8, 0, 8)
                adContentContainer.layoutParams = paramsAdContentContainer

                // Fullscreen Icon
                if (fullscreenIcon != null) {
                    // A square icon: both sides use adIconWidth_mini (16 dp).
                    val paramsFullScreenImageView = LayoutParams(dpToPx(adIconWidth_mini), dpToPx(adIconWidth_mini))
                    paramsFullScreenImageView.addRule(ALIGN_PARENT_TOP)
                    paramsFullScreenImageView.addRule(ALIGN_PARENT_START)
                    paramsFullScreenImageView.setMargins(dpToPx(Layout.Banner.margin), dpToPx(Layout.Banner.margin), 0, 0)
                    fullscreenIcon?.layoutParams = paramsFullScreenImageView
                }

                // Mute Button
                val paramsMuteButton = LayoutParams(dpToPx(adIconWidth_mini), dpToPx(adIconHeight_mini))
                paramsMuteButton.addRule(ALIGN_PARENT_BOTTOM)
                paramsMuteButton.addRule(ALIGN_PARENT_START)
                paramsMuteButton.setMargins(dpToPx(Layout.Banner.margin), 0, 0, dpToPx(Layout.Banner.margin))
                muteButton.layoutParams = paramsMuteButton

                // Ad Image
                val paramsAdImageView = LayoutParams(dpToPx(adIconWidth_mini), dpToPx(adIconHeight_mini))
                paramsAdImageView.addRule(RIGHT_OF, muteButton.id)
                paramsAdImageView.addRule(ALIGN_PARENT_BOTTOM)
                paramsAdImageView.setMargins(dpToPx(Layout.Banner.margin), 0, 0, dpToPx(Layout.Banner.margin))
                adImageView.layoutParams = paramsAdImageView

                // Countdown
                val paramsCountDownText = LayoutParams(dpToPx(adIconWidth_mini), dpToPx(adIconWidth_mini))
                paramsCountDownText.addRule(RIGHT_OF, adImageView.id)
                paramsCountDownText.addRule(ALIGN_PARENT_BOTTOM)
                paramsCountDownText.setMargins(dpToPx(Layout.Banner.margin), 0, 0, dpToPx(Layout.Banner.margin))
                countdownTextView.layoutParams = paramsCountDownText

                // The spinner is centered over the whole view here too, regardless of the control
                // row.
                val loadingViewParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                loadingViewParams.addRule(CENTER_IN_PARENT)
                loadingView.layoutParams = loadingViewParams
            }
        }
    }

    /**
     * Zero clears the text, any other value is shown as is, e.g. 3 becomes "3" and -1 becomes
     * "-1".
     */
    fun setCountdown(countdown: Int) {
        countdownTextView.text = if (countdown == 0) {
            ""
        } else {
            countdown.toString()
        }
    }

    /**
     * Uses INVISIBLE rather than GONE so hidden controls keep their space and the relative rules
     * anchored to them still place the content the same way. The null-safe calls skip whichever
     * optional control this layout lacks.
     */
    private fun setControls() {
        countdownCloseButton?.visibility = if (showControls && showClose) View.VISIBLE else View.INVISIBLE
        countdownTextView.visibility = if (showControls) View.VISIBLE else View.INVISIBLE
        muteButton.visibility = if (showControls) View.VISIBLE else View.INVISIBLE
        adImageView.visibility = if (showControls) View.VISIBLE else View.INVISIBLE
        fullscreenIcon?.visibility = if (showControls) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Backed by the checkbox. Setting it runs the checked-change listener, so the icon follows,
     * but not the click listener, so onMutePressed fires only on user taps.
     */
    open var isMuted: Boolean
        get() {
            return muteButton.isChecked
        }
        set(value) {
            muteButton.isChecked = value
        }

    /**
     * Hook called after each user tap on the mute toggle; the default does nothing.
     */
    open fun onMutePressed() {}

    // By default banners are muted
    open fun startAdContent() {
        isMuted = true
    }
    
    /**
     * No-op hooks for subclasses that have playback to suspend and continue.
     */
    open fun pause() { }
    open fun resume() { }

    /**
     * Order: the delegate hears first, then banner ads alone get the media-finished ping, and
     * finally the close button is destroyed. The view does not remove itself from its parent.
     */
    open fun close() {
        delegate?.closePressed(this)

        // ping complete when closed
        (ad as? PMBannerAd)?.let { bannerAd -> bannerAd.notifyAdMediaFinishedPlaying() }
        countdownCloseButton?.destroy()
    }

    // Start the loading animation
    fun startLoading() {
        // The TimerTask runs on the Timer's background thread, which is why the UI changes below
        // are posted to the main looper.
        loadingTimer = Timer()
        loadingTimer?.schedule(object : TimerTask() {
            override fun run() {
                // Cancelling from inside its own task lets the timer thread end after this run,
                // and clearing the field leaves stopLoading nothing to cancel.
                loadingTimer?.cancel()
                loadingTimer = null
                mainHandler.post {
                    // Runs loadingMaxTime (5000 ms) after startLoading unless stopLoading came
                    // first.
                    countdownCloseButton?.setFilling(0) // Show the button after 5 seconds even if not loaded
                    countdownCloseButton?.visibility = View.VISIBLE
                }
            }
        }, loadingMaxTime)
        loadingView.startAnimating()
        loadingView.visibility = View.VISIBLE
    }

    // Stop loading animation
    fun stopLoading() {
        // Cancelling here before the 5 s mark keeps the timeout from forcing the close button
        // visible.
        loadingTimer?.cancel()
        loadingTimer = null
        // Hidden with GONE, whereas setupLayout starts it as INVISIBLE; either way it draws
        // nothing.
        loadingView.visibility = View.GONE
        loadingView.stopAnimating()
    }

    /**
     * A timeToClose of 0 means the configured value was 0; then it calls setFilling(0), the same
     * call the loading timeout makes, instead of starting the animation. Without a close button
     * (MINIPLAYER) both calls do nothing.
     */
    open fun startCloseButtonAnimation() {
        if (timeToClose == 0) {
            countdownCloseButton?.setFilling(0)
        } else {
            countdownCloseButton?.startAnimating()
        }
    }

    /**
     * Scales by screen density and truncates, e.g. 25 dp at density 2.625 gives 65.625, which
     * becomes 65 px.
     */
    private fun dpToPx(dp: Int): Int {
        val dpScale = resources.displayMetrics.density
        return (dp * dpScale).toInt()
    }

    // Possible Layouts for Ad Player View
    companion object Layout {
        /**
         * Seconds; timeToClose multiplies by 1000 when the config gives no value.
         */
        const val timeToCloseDefault = 15
        // Max grace period for showing button filling animation if ad is failed to load
        const val loadingMaxTime = 5000L
        // Expected size of buttons
        const val buttonWidth = 24
        const val adIconWidth = 25
        const val adIconHeight = 20
        const val adIconWidth_mini = 16
        const val adIconHeight_mini = 12

        // Possible layout types
        enum class Type {
            FULLSCREEN, MINIPLAYER
        }

        /**
         * Used by the FULLSCREEN portrait branch only.
         */
        object Portrait {
            const val horizontalMargin = 10
            const val verticalMargin = 50
            const val adContainerVerticalMargin = 8
        }

        object Landscape {
            /**
             * Used by the FULLSCREEN landscape branch; both margins are applied horizontally
             * there.
             */
            const val horizontalMargin = 45
            const val verticalMargin = 8
            const val adContainerVerticalMargin = 8
        }

        /**
         * Despite the name, this margin spaces the MINIPLAYER controls.
         */
        object Banner {
            const val margin = 8
        }

    }
}
