package com.melrelix.playwiresdk.ads.fullscreen

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.melrelix.playwiresdk.ads.adplayerview.PWAdPlayerView
import com.melrelix.playwiresdk.ads.adplayerview.PWAdPlayerViewDelegate

open class PWFullScreenAdActivity : AppCompatActivity(), PWAdPlayerViewDelegate {
    companion object {
        private const val FullScreenAdIntentKey = "FullScreenAd"
        /**
         * An Intent extra can only carry the string key, so the ad object itself waits here for
         * the activity's onCreate, and stays until that activity finishes.
         */
        private val fullScreenAds = HashMap<String, PMFullScreenAd>()

        private fun setFullScreenAd(fullScreenAd: PMFullScreenAd): String {
            // Keyed by loader id, so a second ad with the same id replaces an entry whose activity
            // has not finished yet.
            val fullScreenAdKey = fullScreenAd.adLoader.id.toString()
            fullScreenAds[fullScreenAdKey] = fullScreenAd
            return fullScreenAdKey
        }

        private fun retrieveFullScreenAd(fullScreenKey: String): PMFullScreenAd? {
            // Kept until the activity finishes, so an activity the system recreates finds its ad
            // again; after process death the map is empty and this returns null.
            return fullScreenAds[fullScreenKey]
        }

        fun show(activityFrom: Activity, activityToClass: Class<*>, fullScreenAd: PMFullScreenAd) {
            val fullScreenAdKey = setFullScreenAd(fullScreenAd)

            val intent = Intent(activityFrom, activityToClass)
            intent.putExtra(FullScreenAdIntentKey, fullScreenAdKey)
            activityFrom.startActivity(intent)

            // Reported as soon as the launch is requested, before the activity has been created.
            fullScreenAd.notifyFullScreenShowed()
        }

        private const val timeToCloseDefault = 15
        private const val loadingMaxTime = 5000L
    }

    var fullScreenAd: PMFullScreenAd? = null

    lateinit var adPlayerView: PWAdPlayerView

    val timeToClose: Int
        get() {
            val timeToClose = fullScreenAd?.adLoader?.configUnit?.timeToClose ?: timeToCloseDefault
            // The config value is in seconds and this returns milliseconds, e.g. the default 15
            // gives 15000.
            return timeToClose * 1000
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra becomes the text "null" rather than a null key.
        val fullScreenAdKey = intent.getStringExtra(FullScreenAdIntentKey).toString()
        // With no ad to show (the process was restarted), the activity closes.
        fullScreenAd = retrieveFullScreenAd(fullScreenAdKey) ?: return finish()

        // The player view must exist before setupLayout sizes it and makes it the content view;
        // the delegate is attached last.
        setupPlayerView()
        setupLayout()

        adPlayerView.delegate = this
    }

    override fun onDestroy() {
        super.onDestroy()
        // The ad leaves the map once its activity is done with it, not when it is recreated.
        if (isFinishing) fullScreenAds.remove(intent.getStringExtra(FullScreenAdIntentKey).toString())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the player's layout rules when the orientation changes without recreating the
        // activity.
        adPlayerView.setupLayoutRules(newConfig.orientation)
    }

    open fun setupPlayerView() {
        // Requires the ad taken from the map in onCreate; throws if that lookup found nothing.
        adPlayerView = PWAdPlayerView(this, fullScreenAd!!, PWAdPlayerView.Layout.Type.FULLSCREEN)
    }

    open fun setupLayout() {
        val paramsAdPlayerView = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )

        paramsAdPlayerView.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        paramsAdPlayerView.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        paramsAdPlayerView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        paramsAdPlayerView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        adPlayerView.layoutParams = paramsAdPlayerView
        adPlayerView.setBackgroundColor(Color.BLACK)
        setContentView(adPlayerView)
    }

    fun pauseAdContent() {
        adPlayerView.countdownCloseButton?.pauseAnimating()
    }

    fun resumeAdContent() {
        adPlayerView.countdownCloseButton?.resumeAnimating()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Back is not passed to super, so the default back handling that would close the ad is
            // skipped.
            KeyEvent.KEYCODE_BACK -> {
                false
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun closePressed(adPlayerView: PWAdPlayerView) {
        // The delegate is notified before the activity finishes.
        fullScreenAd?.notifyFullScreenClosed()
        finish()
    }

    override fun fullScreenPressed(adPlayerView: PWAdPlayerView) {
    }
}
