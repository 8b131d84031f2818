/*
 * Runs the ad SDK's one-time setup and then serves as the shared lookup point for the rest of the
 * SDK. The public start moves onto the main thread and fills any unset collaborators with their
 * shared instances. It rejects a repeated or overlapping start through initializationState, then
 * runs the Google UMP consent flow when selected, loads the remote config, registers a bidder
 * network for each server config and runs SDKInitializer. The loaded config, the bidder factory
 * map and the mediator list are then read through the provider-interface objects. Muting is
 * applied only once the state is READY.
 */
package com.melrelix.playwiresdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.WebView

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.PWTargeting
import com.melrelix.playwiresdk.analytics.AnalyticsClient
import com.melrelix.playwiresdk.analytics.AnalyticsClientImpl
import com.melrelix.playwiresdk.analytics.AnalyticsLogger
import com.melrelix.playwiresdk.analytics.AnalyticsLoggerImpl
import com.melrelix.playwiresdk.analytics.AnalyticsRequestKey
import com.melrelix.playwiresdk.analytics.AnalyticsRequestKeyProvider
import com.melrelix.playwiresdk.analytics.AnalyticsRequestKeyProviderImpl
import com.melrelix.playwiresdk.analytics.AnalyticsSessionManager
import com.melrelix.playwiresdk.analytics.AnalyticsSessionManagerImpl
import com.melrelix.playwiresdk.annotations.PlaywireDemo
import com.melrelix.playwiresdk.config.PWAnalyticsSettings
import com.melrelix.playwiresdk.config.PWConfigFileMetadata
import com.melrelix.playwiresdk.config.PWConfigLoader
import com.melrelix.playwiresdk.consent.PWUMPDebug
import com.melrelix.playwiresdk.consent.PWUMPManager
import com.melrelix.playwiresdk.extensions.orientation
import com.melrelix.playwiresdk.headerbidding.PWAdBidder
import com.melrelix.playwiresdk.headerbidding.PWAdConfigurationProviderInterface
import com.melrelix.playwiresdk.headerbidding.PWAdNetworkRegistrationService
import com.melrelix.playwiresdk.init.AdNetworkRegistry
import com.melrelix.playwiresdk.init.InitializationState
import com.melrelix.playwiresdk.init.InitializationStateProviderInterface
import com.melrelix.playwiresdk.init.PWInitError
import com.melrelix.playwiresdk.init.SDKInitializer
import com.melrelix.playwiresdk.logger.LogLevel
import com.melrelix.playwiresdk.logger.LogWriter
import com.melrelix.playwiresdk.logger.Logger
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.error
import com.melrelix.playwiresdk.mediation.PWAdMediator
import com.melrelix.playwiresdk.misc.CurrentActivityTracker
import com.melrelix.playwiresdk.networks.applovin.PWAppLovinAdNetwork
import com.melrelix.playwiresdk.networks.gam.PWGAMAdNetwork
import com.melrelix.playwiresdk.security.SecurityService
import com.melrelix.playwiresdk.security.SecurityServiceImpl

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object PlaywireSDK {
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, so a failed start does
     * not block later launches; work defaults to Dispatchers.Default, but start switches to Main.
     */
    internal val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    val targeting: PWTargeting = PWTargeting()

    /**
     * Written only at the end of initializeSDK, copied from SDKInitializer's result.
     */
    internal var isPlaywireMobileInitialized: Boolean = false
        private set

    var test: Boolean = false

    /**
     * Starts muted and changes only through setMuted; the value is pushed to MobileAds and the
     * mediators only after the state reaches READY.
     */
    var isMuted: Boolean = true
        private set

    /**
     * Read during start, so it must be set before calling start: any value other than GoogleUmp
     * skips the consent flow, and None also marks every ad request as non-personalized.
     */
    var cmp: PWCMPType = PWCMPType.GoogleUmp
    /**
     * Holds factories, not bidders: getBidderForServerType calls the stored factory on every
     * lookup, and registering a type again replaces its factory.
     */
    private var registry: MutableMap<PWAdServerType, () -> PWAdBidder> = mutableMapOf()

    /**
     * Mediators are only appended, never removed here, so registering the same kind twice keeps
     * both.
     */
    private var mediators: MutableList<PWAdMediator> = mutableListOf()

    /**
     * Moves IDLE to INITIALIZING, then to READY or FAILED; start accepts IDLE and FAILED, so a
     * failed start can be retried.
     */
    internal var initializationState = InitializationState.IDLE
        private set

    internal var config: PWConfig? = null
    /**
     * Unlike the other collaborators, start never fills this one: initializeConfig uses it when
     * set and otherwise builds a loader for that call only.
     */
    internal var configLoader: PWConfigLoader? = null
    internal var analyticsSessionManager: AnalyticsSessionManager? = null
    internal var analyticsClient: AnalyticsClient? = null
    internal var analyticsLogger: AnalyticsLogger? = null
    internal var securityService: SecurityService? = null
    internal var logger: Logger = LoggerImpl.shared
    internal var analyticsRequestKeyProvider: AnalyticsRequestKeyProvider? = null
    internal var webViewRegistrar: PWWebViewRegistering = DefaultWebViewRegistrar

    internal var app: Application? = null
    private val umpManager = PWUMPManager()

    fun setLogLevel(level: LogLevel) {
        logger.currentLevel = level
    }

    @PlaywireDemo
    fun addLogWriter(writer: LogWriter) {
        logger.addWriter(writer)
    }

    fun registerWebView(webView: WebView) {
        webViewRegistrar.registerWebView(webView)
    }

    @Deprecated("This method silently fails on error. Please migrate to 'start' " +
            "to properly handle SDK initialization failures.")
    /**
     * Wraps start and drops the error, so on failure the success lambda is simply never called.
     */
    fun initialize(publisherId: String, appId: String, activity: Activity, success: (() -> Unit)?) {
        start(publisherId, appId, activity) { isSuccess, _ -> if (isSuccess) success?.invoke() }
    }

    fun start(publisherId: String, appId: String, activity: Activity, callback: PWInitCallback) {
        // Launched on Main, so the callback always runs on the main thread; only PWInitError is
        // caught, and the private start converts failures from its initialization block into that
        // type.
        scope.launch (Dispatchers.Main) {
            try {
                start(publisherId, appId, activity)
                callback.onComplete(true, null)
            } catch (error: PWInitError) {
                callback.onComplete(false, error)
            }
        }
    }

    private suspend fun start(publisherId: String, appId: String, activity: Activity) {
        withContext(Dispatchers.Main) {

            // These steps run on every call, including calls that are then rejected as already
            // started or in progress.
            val application = activity.applicationContext as Application
            app = application
            CurrentActivityTracker.register(application)

            if (analyticsClient == null) {
                analyticsClient = AnalyticsClientImpl.shared
            }

            if (analyticsLogger == null) {
                analyticsLogger = AnalyticsLoggerImpl.shared
            }

            if (analyticsSessionManager == null) {
                analyticsSessionManager = AnalyticsSessionManagerImpl.shared
            }

            if (analyticsRequestKeyProvider == null) {
                analyticsRequestKeyProvider = AnalyticsRequestKeyProviderImpl.shared
            }

            if (securityService == null) {
                securityService = SecurityServiceImpl.shared
            }

            // This check runs on the main thread, and INITIALIZING is set before the first
            // suspension. A second start arriving while consent or the config load is suspended
            // therefore gets InitStarted instead of running setup twice.
            when (initializationState) {
                InitializationState.READY -> {
                    logger.error("SDKInit", "SDK already initialized")
                    throw PWInitError.InitDone()
                }
                InitializationState.INITIALIZING -> {
                    logger.error("SDKInit", "Initialization in progress")
                    throw PWInitError.InitStarted()
                }
                else -> {
                    initializationState = InitializationState.INITIALIZING

                    try {
                        initializeSDK(activity, publisherId, appId)
                        initializationState = InitializationState.READY
                        // Must follow the READY assignment, because setupMutedState returns early
                        // in any other state; an exception here is still caught below and leaves
                        // the state FAILED.
                        setupMutedState(activity)
                    } catch (e: Exception) {
                        initializationState = InitializationState.FAILED
                        logger.error("SDKInit", "Initialization failed")
                        // A PWInitError passes through unchanged, while anything else, for example
                        // an exception from the config load, is wrapped as InitFailed(e).
                        throw if (e is PWInitError) e else PWInitError.InitFailed(e)
                    }
                }
            }
        }
    }

    private suspend fun initializeSDK(activity: Activity, publisherId: String, appId: String) {
        // This AdNetworkRegistry is a separate object from the bidder-factory map held in the
        // registry field.
        val registry = AdNetworkRegistry()
        registry.registerAdNetworks()

        val context = activity.applicationContext
        val appInfo = activity.packageManager.getApplicationInfo(
            activity.packageName, PackageManager.GET_META_DATA
        )
        // With no meta-data in the manifest the bundle is null: it reads as empty, so each setting
        // takes its default.
        val metaData = appInfo.metaData ?: Bundle.EMPTY

        // Consent is settled before any analytics parameters are set or the config is requested.
        runCmp(activity)
        analyticsLogger?.configureBaseParams(
            analyticsSessionManager!!.userId,
            publisherId,
            appId,
            context.orientation
        )

        // The same key goes to both the request log and the response log, so the two entries can
        // be paired.
        val configRequestKey = analyticsRequestKeyProvider!!.newRequestKey()
        val config = initializeConfig(context, metaData, publisherId, appId, configRequestKey)
        this.config = config
        securityService?.start(config)
        configureNetworks(activity, config)

        val initializer = SDKInitializer()
        initializer.initialize(publisherId, appId, config, activity)
        isPlaywireMobileInitialized = initializer.isPlaywireMobileInitialized
    }

    // Suspends until the consent flow has finished, when Google UMP is the selected CMP.
    private suspend fun runCmp(activity: Activity) = withContext(Dispatchers.Main) {
        // Returns at once, without suspending, when another CMP is selected.
        if (cmp != PWCMPType.GoogleUmp) return@withContext
        // Setup resumes only when the consent manager invokes its completion lambda.
        suspendCancellableCoroutine<Unit> { continuation ->
            if (test) {
                // In test mode, saved consent is reset and the device is treated as being in the
                // EEA, so the consent flow is shown again.
                val builder = PWUMPDebug.PWUMPDebugBuilder(activity).apply {
                    resettingInfo()
                    forcingEEALocation()
                }
                umpManager.debug = builder.build()
            }
            umpManager.requestConsent(activity) {
                continuation.resume(Unit)
            }
        }
    }

    private suspend fun initializeConfig(
        context: Context, bundle: Bundle, publisherId: String, appId: String,
        requestKey: AnalyticsRequestKey
    ): PWConfig {
        val metadata = constructConfigFileMetadata(bundle, publisherId, appId)
        // A loader built here is not stored, so each start without an injected loader creates a
        // new one.
        val configLoader = configLoader ?: PWConfigLoader.create(context, metadata)
        analyticsLogger?.logConfigRequest(requestKey)

        try {
            val response = configLoader.loadConfig()
            // Analytics settings are always set, whether the load succeeds or fails; they fall
            // back to auto when the config has none.
            analyticsClient?.setAnalyticsSettings(response.config.analytics ?: PWAnalyticsSettings.auto)
            // Only the first value of the "hw-country-code" header is used; a missing header
            // leaves the country code unchanged.
            response.headers?.get("hw-country-code")?.firstOrNull()?.let {
                analyticsLogger?.setCountryCode(it)
            }
            analyticsLogger?.logConfigResponse(requestKey, true)
            return response.config
        } catch (error: Exception) {
            // The error is rethrown after logging, and the private start wraps it as InitFailed
            // unless it already is a PWInitError.
            analyticsClient?.setAnalyticsSettings(PWAnalyticsSettings.auto)
            analyticsLogger?.logConfigResponse(requestKey, false)
            throw error
        }
    }

    // The app id has the form "<id>:<version>"; a missing version falls back to "config".
    private fun constructConfigFileMetadata(
        bundle: Bundle,
        publisherId: String,
        appId: String
    ): PWConfigFileMetadata {
        // For example, "abc:v2" gives appId "abc" and version "v2", while "abc" gives version
        // "config", because index 1 throws. With "a:b:c", the version is "b" and "c" is ignored.
        return PWConfigFileMetadata(
            publisherId,
            appId = try {
                appId.split(":")[0]
            } catch (e: IndexOutOfBoundsException) {
                ""
            },
            version = try {
                appId.split(":")[1]
            } catch (e: IndexOutOfBoundsException) {
                "config"
            },
            backend = try {
                // Only the first letter is upper-cased, so "ramp" becomes "Ramp". A missing key
                // becomes "", and valueOf throws on it or on any unknown name, which selects Ramp.
                val initBackendString = bundle.getString("InitBackend") ?: ""
                val initBackendEnum = initBackendString.replaceFirstChar {
                    it.uppercase()
                }
                PWConfigFileMetadata.Backend.valueOf(initBackendEnum)
            } catch (e: Exception) {
                PWConfigFileMetadata.Backend.Ramp
            },
            gitBranch = bundle.getString("InitGitBranch"),
            gitToken = bundle.getString("InitGitToken"),
            oldFormat = bundle.getBoolean("PWInitOldFormat", false),
            rampEnvironment = try {
                // Parsed like the backend: a missing or unrecognized value falls back to
                // Production.
                val initRampEnvironmentString = bundle.getString("InitRampEnvironment") ?: ""
                val initRampEnvironmentEnum = initRampEnvironmentString.replaceFirstChar {
                    it.uppercase()
                }
                PWConfigFileMetadata.RampEnvironment.valueOf(initRampEnvironmentEnum)
            } catch (e: Exception) {
                PWConfigFileMetadata.RampEnvironment.Production
            }
        )
    }

    /**
     * Delegates to the singleton on every call, so callers always see the config currently loaded.
     */
    internal val asPWAdUnitConfigurationProviderInterface: PWAdConfigurationProviderInterface =
        object : PWAdConfigurationProviderInterface {
            override fun adUnitAt(name: String): PWAdUnit? {
                return PlaywireSDK.adUnitAt(name)
            }

            override fun serverConfigAt(name: String): PWAdServerConfig? {
                return PlaywireSDK.serverConfigAt(name)
            }

            override fun getBidderForServerType(serverType: PWAdServerType): PWAdBidder? {
                return PlaywireSDK.getBidderForServerType(serverType)
            }
        }

    internal fun serverConfigAt(name: String): PWAdServerConfig? {
        // Returns the first entry with a matching name, or null when there is no match or no
        // config has loaded yet.
        return config?.serverConfigs?.find { it.name == name }
    }

    internal fun adUnitAt(name: String): PWAdUnit? {
        return config?.adUnits?.find { it.name == name }
    }

    internal fun setBidderClassForServerType(serverType: PWAdServerType, factory: () -> PWAdBidder) {
        registry[serverType] = factory
    }

    internal fun hasBidderForServerType(serverType: PWAdServerType): Boolean {
        return registry.containsKey(serverType)
    }

    internal fun getBidderForServerType(serverType: PWAdServerType): PWAdBidder? {
        // Returns null for a type with no registered factory.
        return registry[serverType]?.invoke()
    }

    private fun configureNetworks(context: Context, config: PWConfig) {
        // A config without server configs registers no bidder networks.
        val serverConfigs = config.serverConfigs ?: emptyList()
        serverConfigs.forEach { serverConfig ->
            PWAdNetworkRegistrationService.registerBidderNetwork(context, serverConfig)
        }
    }

    internal val asPWAdMediatorsProviderInterface: PWAdMediatorsProviderInterface =
        object : PWAdMediatorsProviderInterface {
            override fun setMediatorClassForMediatorType(factory: () -> PWAdMediator) {
                PlaywireSDK.setMediatorClassForMediatorType(factory)
            }

            override fun configureRequestBuilder(requestBuilder: AdManagerAdRequest.Builder) {
                PlaywireSDK.configureRequestBuilder(requestBuilder)
            }
        }

    internal fun setMediatorClassForMediatorType(factory: () -> PWAdMediator) {
        // The mediator is created and initialized at registration time, not when a request is
        // built.
        val mediator = factory()
        mediator.initialize()
        mediators.add(mediator)
    }

    internal fun setupMutedState(context: Context) {
        // Before READY, nothing is applied; a value given to setMuted earlier stays in isMuted and
        // is applied by start once it succeeds.
        if (initializationState != InitializationState.READY) return
        MobileAds.setAppMuted(isMuted)
        for (mediator in mediators) {
            mediator.setStartMuted(isMuted, context)
        }
    }

    internal fun configureRequestBuilder(requestBuilder: AdManagerAdRequest.Builder) {
        // Order: the non-personalized extras come first, then each mediator adjusts the builder,
        // and the test targeting is added last.
        disablePersonalizedAdsIfNeeded(requestBuilder)
        for (mediator in mediators) {
            mediator.configureRequestBuilder(requestBuilder)
        }
        configureTesting(requestBuilder)
    }

    private fun configureTesting(requestBuilder: AdManagerAdRequest.Builder) {
        if (test) {
            requestBuilder.addCustomTargeting("app_test_ad", "true")
        }
    }

    private fun disablePersonalizedAdsIfNeeded(requestBuilder: AdManagerAdRequest.Builder) {
        // Set only when no CMP is configured; with GoogleUmp or any other CMP the request is left
        // unchanged.
        val disablePersonalizedAds = cmp == PWCMPType.None
        if (!disablePersonalizedAds) return
        val extras = Bundle().apply {
            putString("npa", "1")
        }
        requestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
    }

    internal val asPWAdNetworkProviderInterface: PWAdNetworkProviderInterface =
        object : PWAdNetworkProviderInterface {
            override fun getAvailableAdNetworks(): List<PWAdNetwork> {
                // The when below covers every type, so mapNotNull drops nothing and yields a new
                // network object per type on each call.
                return PWAdNetworkType.entries.mapNotNull { type -> getAdNetworkForType(type) }
            }

            override fun getAdNetworkForType(type: PWAdNetworkType): PWAdNetwork {
                return when (type) {
                    PWAdNetworkType.GAM -> PWGAMAdNetwork()
                    PWAdNetworkType.APP_LOVIN -> PWAppLovinAdNetwork()
                }
            }
        }

    /**
     * Returns only the config, loader, session manager, CMP choice, application and state to their
     * initial values. Mediators, bidder factories, mute state, isPlaywireMobileInitialized and the
     * other collaborators are kept. The next start fills the cleared session manager with its
     * shared instance.
     */
    internal fun reset() {
        configLoader = null
        config = null
        analyticsSessionManager = null
        cmp = PWCMPType.GoogleUmp
        app = null
        initializationState = InitializationState.IDLE
    }

    /**
     * A read-only view of the state; the setter stays private to this object.
     */
    internal val asInitializationStateProviderInterface: InitializationStateProviderInterface =
        object : InitializationStateProviderInterface {
            override val initializationState: InitializationState
                get() = PlaywireSDK.initializationState
        }

    /**
     * The value is stored even before READY and takes effect then.
     */
    fun setMuted(value: Boolean, context: Context) {
        isMuted = value
        setupMutedState(context)
    }
}
