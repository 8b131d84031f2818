/*
 * Loads banner ads and keeps reloading them on timers. load stores the result callback and starts
 * internalLoad. Every later reload reports through that same callback. A failed load, or the
 * impression of a non-video banner, schedules an automatic reload after autoTime seconds, up to
 * autoMaxCount times. refresh() is a manual reload limited by manualTime and manualMaxCount. A
 * finished video reloads after 100 ms. The counters only increase here, so once a limit is reached
 * that kind of reload stops for this loader.
 */
package com.melrelix.playwiresdk.loader

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.melrelix.playwiresdk.ads.PMAd
import com.melrelix.playwiresdk.ads.view.banner.PMBannerAd
import com.melrelix.playwiresdk.config.PMConfigUnitRefresh
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.info
import com.melrelix.playwiresdk.logger.warning
import com.melrelix.playwiresdk.misc.TaskScheduler

// PMBanner Ad Loader
// ------------------------------------------------------------------------------

class PMBannerAdLoader(
    val context: Context,
    configuration: PMAdLoaderConfiguration
) : PMAdLoader(configuration) {

    private var onAdResult: ((PMBannerAd?) -> Unit)? = null
    private var refreshConfig: PMConfigUnitRefresh
    private var lastRequestTimestamp: Long? = null
    private var lastManualRequestTimestamp: Long? = null
    private var autoCount = 0
    private var manualCount = 0

    init {
        // A unit without its own refresh block falls back to the default refresh settings, so
        // refreshConfig is never null.
        refreshConfig = configUnit?.refresh ?: PMConfigUnitRefresh.Refresh.Default
    }

    private val taskScheduler = TaskScheduler()
    private val mainHandler = Handler(Looper.getMainLooper())


    /// Load
    // -------------------------------------------------------------

    fun load(onAdResult: (PMBannerAd?) -> Unit) {
        this.onAdResult = onAdResult

        internalLoad()
    }

    private fun internalLoad() {
        super.load(context) { network ->
            if (network != null) {
                // When a callback is present, the banner is delivered and, if non-null, goes
                // through adImpressed. adImpressed schedules the next auto reload for non-video
                // ads. The return skips the failure path below.
                val banner = network.asBanner(this)
                this.onAdResult?.let {
                    it(banner)
                    if (banner != null) adImpressed(banner)
                    return@load
                }
            }

            // Failure path: the caller gets null, and a retry is scheduled through the same
            // auto-reload budget.
            this.onAdResult?.let {
                it(null)
            }
            scheduleAutoLoad()
        }
    }

    fun refresh() {
        scheduleManualLoad()
    }

    override fun adImpressed(ad: PMAd) {
        if (!ad.isVideo) {
            scheduleAutoLoad()
        }
    }

    internal fun bannerAdFinishedPlaying(banner: PMBannerAd) {
        scheduleLoad(100)
    }

    private fun scheduleAutoLoad() {
        if (autoCount < refreshConfig.autoMaxCount) {
            // autoTime is in seconds, so 30 becomes 30000 ms.
            autoCount++
            scheduleLoad(refreshConfig.autoTime * 1000L)
        } else {
            LoggerImpl.shared.info(
                "AdLoadingRefreshAutoCountReached",
                "Ad Unit stopped refreshing because max count has been reached",
                mapOf(
                    "ad unit" to configuration.adUnitName,
                )
            )
        }
    }

    private fun scheduleManualLoad() {
        if (manualCount < refreshConfig.manualMaxCount) {
            // With no earlier manual refresh, the timestamp is 0, so the first refresh always
            // passes the time check.
            val lastRequestTimestamp = lastManualRequestTimestamp ?: 0L
            val now = System.currentTimeMillis()

            // Integer division drops fractions. For example, with manualTime 10, a refresh 10.9 s
            // after the last one gives 10, which is not above 10, so it is rejected as too soon.
            val diffSeconds = (now - lastRequestTimestamp) / 1000

            if (diffSeconds > refreshConfig.manualTime) {
                lastManualRequestTimestamp = now

                manualCount++
                scheduleLoad(100)
            } else {
                LoggerImpl.shared.warning(
                    "AdLoadingUserRefreshManualSoon",
                    "Trying to refresh an ad unit very soon",
                    mapOf(
                        "ad unit" to configuration.adUnitName,
                    )
                )
            }
        } else {
            LoggerImpl.shared.info(
                "AdLoadingRefreshManualCountReached",
                "Ad Unit failed refreshing by user because max count has been reached",
                mapOf(
                    "ad unit" to configuration.adUnitName,
                )
            )
        }
    }

    private fun scheduleLoad(after: Long) {
        // The reload is posted to the main looper, so internalLoad runs on the main thread
        // whatever thread TaskScheduler calls back on.
        taskScheduler.scheduleTask(after) {
            mainHandler.post {
                this.internalLoad()
            }
        }
    }
}
