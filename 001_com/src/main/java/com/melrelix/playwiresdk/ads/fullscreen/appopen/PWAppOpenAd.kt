package com.melrelix.playwiresdk.ads.fullscreen.appopen

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.melrelix.playwiresdk.PWAdMediatorsProviderInterface
import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdNetworkProviderInterface
import com.melrelix.playwiresdk.PWC
import com.melrelix.playwiresdk.PWNotifier
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.fullscreen.PWFullScreenAd
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidator
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorFactory
import com.melrelix.playwiresdk.headerbidding.PWAdConfigurationProviderInterface
import java.lang.ref.WeakReference

/**
 * Instance of this class takes care about whole lifecycle of AppOpenAdMode render routine
 * @param application Instance of host Application object
 * @param adUnitName The name the ad to load
 * @param listener Optional listener that might be set to get events related to render flow
 */
public class PWAppOpenAd internal constructor(
	application: Application,
	adUnitName: String,
	listener: PWFullScreenAd.Listener? = null,
	configProvider : PWAdConfigurationProviderInterface,
	mediatorsProvider: PWAdMediatorsProviderInterface,
	adNetworkProvider: PWAdNetworkProviderInterface,
	configurePreconditionValidator: AdPreconditionValidator,
	loadPreconditionValidator: AdPreconditionValidator
) :
	PWFullScreenAd(
		application.baseContext,
		adUnitName,
		listener,
		PWAdMode.AppOpenAd,
		configProvider,
		mediatorsProvider,
		adNetworkProvider,
		configurePreconditionValidator,
		loadPreconditionValidator
	),
	Application.ActivityLifecycleCallbacks
{
	public constructor(application: Application, adUnitName: String, listener: PWFullScreenAd.Listener? = null) :
		this(
			application,
			adUnitName,
			listener,
			PlaywireSDK.asPWAdUnitConfigurationProviderInterface,
			PlaywireSDK.asPWAdMediatorsProviderInterface,
			PlaywireSDK.asPWAdNetworkProviderInterface,
			AdPreconditionValidatorFactory.create(AdPreconditionValidatorFactory.ValidationType.FULLSCREEN_CONFIGURE),
			AdPreconditionValidatorFactory.create(AdPreconditionValidatorFactory.ValidationType.FULLSCREEN_LOAD)
		)

	/**
	 * Indicates if ad content should be loaded automatically when it was expired due to lifecycle mechanics
	 */
	public var autoReloadOnExpiration: Boolean = false

	// Held weakly so the ad never keeps a finished activity alive.
	internal var currentActivity: WeakReference<Activity>? = null
	internal var loadRequestTimestamp: Long? = null
	internal var isAdContentPresented: Boolean = false

	private var showNextAdImmediately: Boolean = false

	init
	{
		// Lifecycle tracking supplies the activity used by show() without an argument.
		application.registerActivityLifecycleCallbacks(this)
	}

	override fun loadAd()
	{
		// Expiry counts from the request, not from load completion. Each reload restarts the
		// clock.
		loadRequestTimestamp = System.currentTimeMillis()

		super.loadAd()
	}

	override fun handleAdLoaded(ad: PWAd)
	{
		super.handleAdLoaded(ad)

		// Fires the show that was deferred by an expired-ad reload. The flag is cleared after a
		// load either succeeds or fails, so a later load does not show on its own.
		if (showNextAdImmediately)
			show()

		showNextAdImmediately = false
	}

	override fun handleAdLoadFailed(error: Error)
	{
		super.handleAdLoadFailed(error)

		showNextAdImmediately = false
	}

	override fun handleFullScreenAdShowed()
	{
		super.handleFullScreenAdShowed()

		isAdContentPresented = true
	}

	override fun handleFullScreenAdDismissed()
	{
		super.handleFullScreenAdDismissed()

		isAdContentPresented = false
	}

	override fun handleFullScreenAdShowFailed(error: Error)
	{
		super.handleFullScreenAdShowFailed(error)

		isAdContentPresented = false
	}

	/**
	 * Tries to find appropriate activity context to display loaded ad content over and shows it if it's possible
	 * @param activity Activity context that should be used for ad content rendering purposes
	 */
	public fun show(activity: Activity)
	{
		currentActivity = WeakReference(activity)
		show()
	}

	/**
	 * Tries to render ad content over an activity context that was found during lifecycle monitoring if it's possible.
	 * At this point might be successful if activity context is triggered to show the AppOpenAd instance
	 */
	public fun show()
	{
		// Prevents a second presentation while an ad is on screen. The flag is reset on dismiss or
		// on show failure.
		if (isAdContentPresented) return

		super.show({ adContent != null }, ::showAdContent)
	}

	private fun showAdContent()
	{
		// Without loaded content or a live activity, nothing is shown and no reload is started.
		val loadedAd = adContent ?: return
		val activity = currentActivity?.get() ?: return

		if (!isAdContentExpired()) {
			fullScreenAdLoader?.showAd(activity, loadedAd)
		}
		else {
			PWNotifier.notifyEvent(
				"adLoadWarning",
				false,
				logContext,
				hashMapOf(
					"warning" to "ad loaded, but may not earn revenue",
					"autoReloadOnExpiration" to autoReloadOnExpiration
				)
			)

			// The expired ad is not shown here. The fresh load shows itself through
			// handleAdLoaded.
			if (autoReloadOnExpiration) {
				showNextAdImmediately = true
				loadAd()
			}
			else {
				fullScreenAdLoader?.showAd(activity, loadedAd)
			}
		}
	}

	internal fun isAdContentExpired(): Boolean
	{
		val currentTimestamp: Long = System.currentTimeMillis()

		// With no load request recorded, the ad counts as expired, and an error event is logged
		// first.
		val requestTimestamp: Long = conditionRequestTimestamp() ?: return true

		val timestampDiffMs = currentTimestamp - requestTimestamp
		// The limit is 4 * 3600000 = 14,400,000 ms.
		val millisecondsInHour = 3600000

		// loaded content counts as expired 4 hours after the load request
		return (timestampDiffMs > PWC.PWAppOpenAdExpirationTimeInHours * millisecondsInHour)
	}

	override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?)
	{
		currentActivity = WeakReference(activity)
	}

	override fun onActivityStarted(activity: Activity)
	{
		currentActivity = WeakReference(activity)
	}

	override fun onActivityResumed(activity: Activity)
	{
		currentActivity = WeakReference(activity)
	}

	// Pause, stop, save and destroy of the tracked activity clear it. So show() without an
	// argument only finds one while some activity is started or resumed; the one going away may
	// stop after the next has resumed, and then leaves that one tracked.
	override fun onActivityStopped(alctivity: Activity)
	{
		if (currentActivity?.get() === alctivity) currentActivity = null
	}

	override fun onActivityPaused(activity: Activity)
	{
		if (currentActivity?.get() === activity) currentActivity = null
	}

	override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle)
	{
		if (currentActivity?.get() === activity) currentActivity = null
	}

	override fun onActivityDestroyed(activity: Activity)
	{
		if (currentActivity?.get() === activity) currentActivity = null
	}

	private fun conditionRequestTimestamp(): Long? {
		if (loadRequestTimestamp == null) {
			PWNotifier.notifyEvent(
				"adLoadError",
				true,
				logContext,
				hashMapOf(
					"error" to "ad not loaded, can't be shown"
				)
			)
		}
		return loadRequestTimestamp
	}
}
