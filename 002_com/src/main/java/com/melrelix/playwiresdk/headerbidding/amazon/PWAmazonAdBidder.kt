/*
 * Requests Amazon header bids for each ad content of the configured ad unit and passes the results
 * to the ad network that will serve the ad. A load call picks banner or interstitial by the unit's
 * mode, builds one DTBAdRequest per ad content, runs them together on the IO dispatcher and waits
 * until every callback has resumed its coroutine. On success, a Google Ad Manager content gets its
 * bid stored in config.bid, while an AppLovin MAX content gets the response set as a local extra
 * on its ad object; MAX failures are passed the same way. Ad contents are cleared after each load,
 * whether it finishes or throws.
 */
package com.melrelix.playwiresdk.headerbidding.amazon

import android.content.Context

import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.DTBAdUtil
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdServerConfig
import com.melrelix.playwiresdk.PWAdServerType
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.headerbidding.PWAdBid
import com.melrelix.playwiresdk.headerbidding.PWAdBidder
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.error
import com.melrelix.playwiresdk.logger.info

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class PWAmazonAdBidder : PWAdBidder() {

    companion object {
        private const val APPLOVIN_AMAZON_AD_RESPONSE = "amazon_ad_response"
        private const val APPLOVIN_AMAZON_AD_ERROR = "amazon_ad_error"

        /**
         * Registers a factory so the SDK builds a new bidder of this class whenever it needs one
         * for the Amazon server type.
         */
        fun register() {
            PlaywireSDK.setBidderClassForServerType(PWAdServerType.Amazon) {
                PWAmazonAdBidder()
            }
        }

        internal fun configureNetwork(context: Context, serverConfig: PWAdServerConfig) {
            // Without an account the Amazon SDK is left untouched and nothing else in this method
            // runs.
            val account = serverConfig.account ?: return

            AdRegistration.getInstance(account, context.applicationContext)
            AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
            AdRegistration.useGeoLocation(serverConfig.useGeo ?: false)
            // Test mode and SDK logging are switched together from one flag, which defaults to off
            // when the config leaves it null.
            val isTest = serverConfig.isTest ?: false
            AdRegistration.enableTesting(isTest)
            AdRegistration.enableLogging(isTest)
        }
    }

    override val type: PWAdServerType
        get() = PWAdServerType.Amazon

    override suspend fun load(context: Context) {
        try {
            // Modes other than banner and interstitial make no request, but still reach the
            // finally block.
            when (config.adUnit.mode) {
                PWAdMode.Banner -> loadBanner()
                PWAdMode.Interstitial -> loadInterstitial()
                else -> {}
            }
        } finally {
            // Runs even when a request throws or the coroutine is cancelled, so ad contents never
            // carry over into the next load.
            clearAdContents()
        }
    }

    private fun createLoader(type: PWAdNetworkType): DTBAdRequest {
        // Each request targets the mediation network of its own ad content; the when covers both
        // network types with no else, so a new type must be added here.
        val loader = DTBAdRequest(
            when (type) {
                PWAdNetworkType.GAM -> DTBAdNetworkInfo(DTBAdNetwork.GOOGLE_AD_MANAGER)
                PWAdNetworkType.APP_LOVIN -> DTBAdNetworkInfo(DTBAdNetwork.MAX)
            }
        )
        return loader
    }

    private suspend fun loadBanner() {
        withContext(Dispatchers.IO) {
            // One deferred per ad content; awaitAll inside withContext means loadBanner returns
            // only after every request's callback has fired.
            adContents.map { adContent ->
                val loader = createLoader(adContent.adNetworkType)

                // With null adSizes no size is set on the request. For example, sizes 320x50 and
                // 300x250 become two DTBAdSize entries sharing one ad unit id.
                config.adUnitConfig.adSizes?.let { adSizes ->
                    val adUnitId = config.adUnitConfig.adUnitId
                    adSizes.map { size ->
                        DTBAdSize(
                            size.width,
                            size.height,
                            adUnitId
                        )
                    }.toTypedArray().let { loader.setSizes(*it) }
                }

                async {
                    // The Boolean is true on success and false on failure, but it is discarded;
                    // awaiting only marks completion. Cancelling the coroutine does not stop the
                    // Amazon request itself.
                    suspendCancellableCoroutine<Boolean> { cont ->

                        val timeRequest = System.currentTimeMillis()
                        loader.loadAd(createCallback(cont, adContent, timeRequest))
                    }
                }
            }.awaitAll()
        }
    }

    private suspend fun loadInterstitial() {
        // The async blocks are children of this scope, so withContext already waits for them;
        // awaitAll then runs on the returned list of finished deferreds.
        withContext(Dispatchers.IO) {
            adContents.map { adContent ->
                val loader = createLoader(adContent.adNetworkType)

                // Interstitial requests use the Amazon interstitial size with the unit's id
                // instead of a size list.
                loader.setSizes(DTBAdSize.DTBInterstitialAdSize(config.adUnitConfig.adUnitId))
                async {
                    suspendCancellableCoroutine<Boolean> { cont ->

                        val timeRequest = System.currentTimeMillis()

                        loader.loadAd(createCallback(cont, adContent, timeRequest))
                    }
                }
            }
        }.awaitAll()
    }

    private fun createCallback(
        cont: Continuation<Boolean>,
        adContent: PWAd,
        requestTimestamp: Long
    ) =
        object : DTBAdCallback {

            override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                handleSuccess(adContent, dtbAdResponse)
                logSuccess(dtbAdResponse, requestTimestamp)

                // Each callback resumes exactly once, and only that resume lets the awaiting load
                // continue.
                cont.resume(true)
            }

            override fun onFailure(adError: AdError) {
                handleFailure(adContent, adError)
                logFailure(adError, requestTimestamp)

                cont.resume(false)
            }

        }

    private fun handleSuccess(adContent: PWAd, dtbAdResponse: DTBAdResponse) {
        when (adContent.adNetworkType) {
            PWAdNetworkType.GAM -> {
                // If the builder returns null, config.bid keeps whatever value it held before.
                DTBAdUtil
                    .createAdManagerAdRequestBuilder(dtbAdResponse)
                    ?.let {
                        config.bid = PWAdBid(it)
                    }
            }

            PWAdNetworkType.APP_LOVIN -> {
                // Ad objects of any other type receive nothing.
                when (val adObject = adContent.adObject) {
                    is MaxAdView ->
                        adObject.setLocalExtraParameter(APPLOVIN_AMAZON_AD_RESPONSE, dtbAdResponse)

                    is MaxInterstitialAd -> {
                        adObject.setLocalExtraParameter(APPLOVIN_AMAZON_AD_RESPONSE, dtbAdResponse)
                    }
                }
            }
        }
    }

    private fun handleFailure(adContent: PWAd, adError: AdError) {
        when (adContent.adNetworkType) {
            // GAM failures change no state; only the log records them.
            PWAdNetworkType.GAM -> {
            }

            PWAdNetworkType.APP_LOVIN -> {
                when (val adObject = adContent.adObject) {
                    is MaxAdView ->
                        adObject.setLocalExtraParameter(APPLOVIN_AMAZON_AD_ERROR, adError)

                    is MaxInterstitialAd -> {
                        adObject.setLocalExtraParameter(APPLOVIN_AMAZON_AD_ERROR, adError)
                    }
                }
            }
        }
    }

    private fun logSuccess(dtbAdResponse: DTBAdResponse, requestTimestamp: Long) {
        val now = System.currentTimeMillis()
        // The base log context is merged first, so response, timestamp and duration override any
        // keys of the same name. Duration is milliseconds from just before loadAd to the callback,
        // e.g. sent at 1000 and answered at 1350 gives 350.
        LoggerImpl.shared.info(
            event = "amazonRequestSuccess",
            data = (logContext ?: mapOf()) +
                    mapOf(
                        "response" to dtbAdResponse,
                        "timestamp" to now,
                        "duration" to now - requestTimestamp
                    ),
        )
    }

    private fun logFailure(adError: AdError, requestTimestamp: Long) {
        val now = System.currentTimeMillis()
        // Logs only the error message rather than the AdError object, with the same timestamp and
        // duration keys as the success log.
        LoggerImpl.shared.error(
            event = "amazonRequestFail",
            data = (logContext ?: mapOf()) +
                    mapOf(
                        "error" to adError.message,
                        "timestamp" to now,
                        "duration" to now - requestTimestamp
                    ),
        )
    }
}
