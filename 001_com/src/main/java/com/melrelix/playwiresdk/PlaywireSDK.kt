/*
 * Drives SDK startup and then acts as the shared lookup point for ad configuration, bidders,
 * mediators and ad network instances. The public start launches on the main thread and guards
 * against re-entry through initializationState, which moves from IDLE or FAILED to INITIALIZING
 * and then to READY or FAILED. A successful run performs consent, analytics setup, config loading,
 * bidder network registration and SDKInitializer, in that order. The loaded config, the bidder
 * registry and the mediator list live in this object's fields, and the provider-interface objects
 * read through to them, so lookups return null until a config has loaded. Mediators registered
 * beforehand take part in consent clearing, muting and request building.
 */
package com.melrelix.playwiresdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.PWTargeting
import com.melrelix.playwiresdk.analytics.RequestKey
import com.melrelix.playwiresdk.analytics.SessionManager
import com.melrelix.playwiresdk.analytics.ramp.RampAnalyticsLogger
import com.melrelix.playwiresdk.analytics.ramp.RampAnalyticsNetworkClient
import com.melrelix.playwiresdk.config.PWAnalyticsSettings
import com.melrelix.playwiresdk.config.PWConfigFileMetadata
import com.melrelix.playwiresdk.config.PWConfigLoader
import com.melrelix.playwiresdk.consent.PWUMPDebug
import com.melrelix.playwiresdk.consent.PWUMPManager
import com.melrelix.playwiresdk.headerbidding.PWAdBidder
import com.melrelix.playwiresdk.headerbidding.PWAdConfigurationProviderInterface
import com.melrelix.playwiresdk.headerbidding.PWAdNetworkRegistrationService
import com.melrelix.playwiresdk.init.AdNetworkRegistry
import com.melrelix.playwiresdk.init.PWInitError
import com.melrelix.playwiresdk.init.SDKInitializer
import com.melrelix.playwiresdk.mediation.PWAdMediator
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.InitializationState
import unnamed.InitializationStateProviderInterface

object PlaywireSDK {
    /**
     * SupervisorJob keeps one failed child launch from cancelling the scope, so later start calls
     * can still launch here.
     */
    internal val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * When non-null, initializeConfig uses this loader instead of building one from manifest
     * metadata; reset sets it back to null.
     */
    internal var configLoader: PWConfigLoader? = null
    internal var isPlaywireMobileInitialized: Boolean = false
        private set
    /**
     * Written only by start. READY and INITIALIZING make later start calls fail at once, while
     * IDLE and FAILED allow a fresh attempt.
     */
    internal var initializationState: InitializationState = InitializationState.IDLE
        private set
    internal var config: PWConfig? = null
    internal var sessionManager: SessionManager? = null
        private set

    /**
     * Resets the Playwire SDK to its default state.
     */
    internal fun reset() {
        // Returning to IDLE lets the next start run the whole sequence again; the bidder registry,
        // mediator list, isMuted and test are left as they are.
        initializationState = InitializationState.IDLE
        configLoader = null
        config = null
        sessionManager = null
        cmp = PWCMPType.GoogleUmp
        app = null
    }

    /**
     * Targeting is available on Playwire SDK for additional ad targeting.
     */
    val targeting = PWTargeting()
    /**
     * GoogleUmp makes runCmp request UMP consent, and None makes every request carry the npa
     * extras; any other value skips both.
     */
    var cmp: PWCMPType = PWCMPType.GoogleUmp
    /**
     * When true, runCmp resets consent info and forces EEA location for UMP, and configureTesting
     * adds app_test_ad=true targeting to requests.
     */
    var test: Boolean = false
    internal var app: Application? = null
        private set
    private val umpManager = PWUMPManager()

    /**
     * Starts as true and only reaches MobileAds and the mediators through setupMutedState, which
     * does nothing until the state is READY.
     */
    var isMuted: Boolean = true
        private set

    /**
     * The value is stored even before initialization, and start applies it once READY is reached.
     */
    fun setMuted(value: Boolean, context: Context) {
        isMuted = value
        setupMutedState(context)
    }

    /**
     * Deprecated: DO NOT USE
     *
     * This method silently fails on error. Please migrate to 'start' to properly handle SDK initialization failures.
     */
    @Deprecated(
        message = "This method silently fails on error. Please migrate to 'start' to properly handle SDK initialization failures."
    )
    /**
     * Wraps start and drops the failure result: success runs only when initialization succeeds,
     * and nothing is called on failure.
     */
    fun initialize(
        publisherId: String,
        appId: String,
        activity: Activity,
        success: (() -> Unit)?
    ) {
        start(publisherId, appId, activity, PWInitCallback { isSuccess, _ ->
            if (isSuccess) success?.invoke()
        })
    }

    /**
     * Starts the Playwire SDK with the given configuration parameters
     *
     * @param publisherId The publisher identifier
     * @param appId The application identifier
     * @param activity The activity context
     * @param callback Called with the result of the initialization attempt
     */
    fun start(publisherId: String, appId: String, activity: Activity, callback: PWInitCallback) {
        // The private start turns initialization failures into PWInitError, so they reach the
        // callback as onComplete(false, error) on the main thread.
        scope.launch(Dispatchers.Main) {
            try {
                start(publisherId, appId, activity)
                callback.onComplete(true, null)
            } catch (exception: PWInitError) {
                callback.onComplete(false, exception)
            }
        }
    }

    @Throws
    private suspend fun start(
        publisherId: String,
        appId: String,
        activity: Activity
    ) = withContext(Dispatchers.Main) {
        // Captured before the state check, so a rejected repeat call still replaces the stored
        // Application.
        app = activity.applicationContext as Application

        // This check and the move to INITIALIZING run on Main before any suspension. A second
        // start queued on Main therefore sees INITIALIZING and throws InitStarted without changing
        // the state.
        when (initializationState) {
            InitializationState.READY -> {
                PWNotifier.notifyEvent(
                    "SDKInit",
                    true,
                    null,
                    hashMapOf("info" to "SDK already initialized")
                )
                throw PWInitError.InitDone()
            }

            InitializationState.INITIALIZING -> {
                PWNotifier.notifyEvent(
                    "SDKInit",
                    true,
                    null,
                    hashMapOf("info" to "Initialization in progress")
                )
                throw PWInitError.InitStarted()
            }

            else -> initializationState = InitializationState.INITIALIZING
        }

        // The error is held until state and notification are set, then rethrown; a non-PWInitError
        // is wrapped, for example an IOException from config loading becomes
        // InitFailed(IOException).
        var initError: Exception? = null
        try {
            initializeSDK(
                activity = activity,
                publisherId = publisherId,
                appId = appId,
            )
            initializationState = InitializationState.READY
            // Applied once READY: setupMutedState returns early in any other state.
            setupMutedState(activity)
        } catch (throwable: Exception) {
            initializationState = InitializationState.FAILED
            PWNotifier.notifyEvent(
                "SDKInit",
                true,
                null,
                hashMapOf("info" to "Initialization failed")
            )
            initError = throwable
        }

        if (initError != null)
            throw initError as? PWInitError ?: PWInitError.InitFailed(initError)
    }

    /**
     * Initializes the Playwire SDK with the given configuration parameters.
     *
     * @param publisherId The unique identifier for the publisher
     * @param appId The unique identifier for the application
     */
    @Throws
    private suspend fun initializeSDK(
        activity: Activity,
        publisherId: String,
        appId: String,
    ) {
        // Created first because the analytics base params and the config request key both read
        // from it.
        sessionManager = SessionManager(context = activity.applicationContext)
        AdNetworkRegistry().registerAdNetworks(activity.applicationContext)

        // Reads the application's manifest meta-data; with none, an empty bundle makes every
        // PWInit key fall back to its default.
        val bundle = activity.packageManager.getApplicationInfo(
            activity.packageName,
            PackageManager.GET_META_DATA
        ).metaData ?: Bundle.EMPTY

        // Consent handling finishes before analytics setup and the config fetch begin.
        runCmp(activity)

        // Configure AdAnalytics base params
        RampAnalyticsLogger.shared.configureBaseParams(
            context = activity.applicationContext,
            userId = sessionManager!!.userId,
            publisherId = publisherId,
            appId = appId,
        )
        // The same key goes to both the request and the response log calls for this config fetch.
        val configRequestKey = sessionManager!!.newRequestKey()

        // Network: Fetches and processes 'PWConfig'
        config = initializeConfig(
            context = activity.applicationContext,
            bundle = bundle!!,
            publisherId = publisherId,
            appId = appId,
            requestKey = configRequestKey
        )

        // Bidder networks are registered from the loaded server configs before SDKInitializer
        // runs.
        configureNetworks(activity, config!!)

        val initializer = SDKInitializer()
        initializer.initialize(
            publisherId = publisherId,
            appId = appId,
            config = config!!,
            context = activity
        )

        // Copied from the initializer only after its initialize call has returned.
        isPlaywireMobileInitialized = initializer.isPlaywireMobileInitialized
    }

    /**
     * Clears mediator manual consent first, then for GoogleUmp suspends until the UMP callback
     * fires. The callback's result is ignored, so a denied or failed consent does not stop
     * initialization, but a callback that never fires leaves start suspended in INITIALIZING.
     */
    private suspend fun runCmp(activity: Activity) {
        withContext(Dispatchers.Main) {
            clearExistingConsentForDemand(activity)

            if (cmp == PWCMPType.GoogleUmp) {
                suspendCoroutine<Unit> { continuation ->
                    if (test) {
                        // In test mode the UMP debug settings reset stored consent and force EEA
                        // location before the consent request.
                        PWUMPDebug.PWUMPDebugBuilder(activity).let { builder ->
                            builder.resettingInfo()
                            builder.forcingEEALocation()
                            umpManager.setDebug(builder.build())
                        }
                    }
                    umpManager.requestConsent(activity) { _ ->
                        continuation.resume(Unit)
                    }
                }
            }
        }
    }

    @Throws
    private suspend fun initializeConfig(
        context: Context,
        bundle: Bundle,
        publisherId: String,
        appId: String,
        requestKey: RequestKey
    ): PWConfig {
        // On every path the analytics settings are set, falling back to auto on failure, and the
        // config response is logged with a status. Exceptions are rethrown to start, which marks
        // the state FAILED.
        val uri = constructConfigFileMetadata(bundle, publisherId, appId)

        // An assigned configLoader takes precedence over one created from the metadata.
        val loader = configLoader ?: PWConfigLoader.create(context, uri)

        RampAnalyticsLogger.shared.logConfigRequest(requestKey = requestKey)

        val config: PWConfig = try {
            loader.loadConfig()
        } catch (e: Exception) {
            RampAnalyticsNetworkClient.shared.setSettings(PWAnalyticsSettings.auto)
            RampAnalyticsLogger.shared.logConfigResponse(requestKey = requestKey, status = false)
            throw e
        }

        // Covers failures after a successful load: if applying settings or logging throws, the
        // loaded config is discarded, auto settings are restored and initialization fails.
        try {
            RampAnalyticsNetworkClient.shared.setSettings(
                config.analytics ?: PWAnalyticsSettings.auto
            )
            RampAnalyticsLogger.shared.logConfigResponse(requestKey = requestKey, status = true)
            return config
        } catch (e: Exception) {
            RampAnalyticsNetworkClient.shared.setSettings(PWAnalyticsSettings.auto)
            RampAnalyticsLogger.shared.logConfigResponse(requestKey = requestKey, status = false)
            throw e
        }
    }

    /**
     * Splits appId on ':' into base config and version. "myapp:v2" gives "myapp" and "v2", "a:b:c"
     * gives "a" and "b", "a:" gives "a" and an empty version, and "myapp" gives "myapp" with
     * version "config".
     */
    private fun constructConfigFileMetadata(
        bundle: Bundle,
        publisherId: String,
        appId: String
    ): PWConfigFileMetadata {
        val gitBranch = bundle.getString("PWInitGitBranch")
        val gitToken = bundle.getString("PWInitGitToken")
        val oldFormat = bundle.getBoolean("PWInitOldFormat", false)

        val baseConfig = when {
            appId.contains(":") -> appId.split(":")[0]
            else -> appId
        }

        val version = when {
            appId.contains(":") -> appId.split(":")[1]
            else -> "config"
        }

        // Only the first letter is uppercased to match an enum constant name: "ramp" becomes
        // "Ramp", but "RAMP" stays "RAMP" and then falls back to Ramp.
        val configBackendName = bundle.getString("PWInitBackend") ?: ""
        val configBackendType = if (configBackendName.isNotEmpty()) {
            configBackendName.substring(0, 1).uppercase() + configBackendName.substring(1)
        } else ""

        // Handled the same way as the backend name: "production" becomes "Production", and a
        // missing or empty value becomes an empty string.
        val rampEnvName = bundle.getString("PWInitRampEnvironment")?.let {
            if (it.isNotEmpty()) it.substring(0, 1).uppercase() + it.substring(1) else ""
        } ?: ""

        return PWConfigFileMetadata(
            publisherId = publisherId,
            baseConfig = baseConfig,
            version = version,
            backend = try {
                // valueOf throws for an empty or unknown name, which the catch turns into the Ramp
                // default.
                PWConfigFileMetadata.Backend.valueOf(configBackendType)
            } catch (e: Exception) {
                // Default to Ramp if the backend is not set or not supported
                PWConfigFileMetadata.Backend.Ramp
            },
            gitBranch = gitBranch,
            gitToken = gitToken,
            oldFormat = oldFormat,
            environment = try {
                PWConfigFileMetadata.RampEnvironment.valueOf(rampEnvName)
            } catch (e: Exception) {
                // Not passing this in, or passing in a wrong one, will default to "Production"
                PWConfigFileMetadata.RampEnvironment.Production
            }
        )
    }

    fun getConfig(): PWConfig? {
        return config
    }

    /**
     * Returns the first server config with that name, or null before a config has loaded.
     */
    internal fun serverConfigAt(name: String): PWAdServerConfig? {
        return config?.serverConfigs?.find { it.name == name }
    }

    /**
     * Returns the first ad unit with that name, or null before a config has loaded.
     */
    internal fun adUnitAt(name: String): PWAdUnit? {
        return config?.adUnits?.find { it.name == name }
    }

    /**
     * Gives an empty list before a config loads or when it has no ad units.
     */
    fun adUnitNames(): List<Pair<PWAdMode, String>> {
        return config?.adUnits?.map { adUnit ->
            Pair(adUnit.mode, adUnit.name)
        } ?: listOf()
    }

    /**
     * These adapter objects let other components query through interfaces. They read live state,
     * so their results change once the config loads.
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

    /**
     * Holds one bidder class per server type; registering again for the same type replaces the
     * earlier class.
     */
    private val registry = mutableMapOf<PWAdServerType, KClass<out PWAdBidder>>()
    /**
     * Instances accumulate: each registration adds a new mediator, so registering the same class
     * twice keeps two instances.
     */
    private val mediators = mutableListOf<PWAdMediator>()

    internal val asPWAdMediatorsProviderInterface: PWAdMediatorsProviderInterface =
        object : PWAdMediatorsProviderInterface {
            override fun setMediatorClassForMediatorType(
                mediatorClass: KClass<out PWAdMediator>,
                mediatorType: PWAdMediatorType
            ) {
                PlaywireSDK.setMediatorClassForMediatorType(mediatorClass, mediatorType)
            }

            override fun configureRequestBuilder(requestBuilder: AdManagerAdRequest.Builder) {
                PlaywireSDK.configureRequestBuilder(requestBuilder)
            }
        }

    internal val asPWAdNetworkProviderInterface: PWAdNetworkProviderInterface =
        object : PWAdNetworkProviderInterface {
            override fun getAdNetworkForType(type: PWAdNetworkType): PWAdNetwork? {
                // A class name that cannot be loaded yields null, and a loaded class that is not a
                // PWAdNetwork also yields null through the safe cast.
                val clazz = try {
                    Class.forName(type.className)
                } catch (e: Exception) {
                    null
                }
                return clazz?.getDeclaredConstructor()?.newInstance() as? PWAdNetwork
            }

            override fun getAvailableAdNetworks(): List<PWAdNetwork> {
                // Builds a fresh instance for each type that resolves, in the order of the enum
                // entries.
                return PWAdNetworkType.entries.mapNotNull { type ->
                    getAdNetworkForType(type)
                }
            }
        }

    internal val asInitializationStateProviderInterface: InitializationStateProviderInterface =
        object : InitializationStateProviderInterface {
            override fun getInitializationState(): InitializationState {
                return initializationState
            }
        }

    fun setBidderClassForServerType(
        bidderClass: KClass<out PWAdBidder>,
        serverType: PWAdServerType
    ) {
        registry[serverType] = bidderClass
    }

    internal fun getBidderClassForServerType(serverType: PWAdServerType): KClass<out PWAdBidder>? {
        return registry[serverType]
    }

    /**
     * Builds a new bidder on each call through the class's no-argument constructor; returns null
     * when the type has no registered class.
     */
    internal fun getBidderForServerType(serverType: PWAdServerType): PWAdBidder? {
        return registry[serverType]?.let { bidderClass ->
            bidderClass.java.getDeclaredConstructor().newInstance()
        }
    }

    /**
     * With null serverConfigs, no bidder network is registered.
     */
    private fun configureNetworks(activity: Context, config: PWConfig) {
        config.serverConfigs?.forEach { serverConfig ->
            PWAdNetworkRegistrationService.registerBidderNetwork(
                activity,
                config,
                serverConfig
            )
        }
    }

    fun setMediatorClassForMediatorType(
        mediatorClass: KClass<out PWAdMediator>,
        mediatorType: PWAdMediatorType
    ) {
        // The mediator is created and initialized at once at registration time, not during start.
        val mediator = mediatorClass.java.getDeclaredConstructor().newInstance()
        mediator.initialize()
        mediators.add(mediator)
    }

    /**
     * Called at the start of runCmp, before any UMP consent request.
     */
    private fun clearExistingConsentForDemand(context: Context) {
        mediators.forEach { mediator ->
            mediator.clearExistingManualConsent(context)
        }
    }

    internal fun setupMutedState(context: Context) {
        // Before READY this returns without doing anything, and start calls it again once READY is
        // set. MobileAds.setAppMuted applies the mute setting to the whole app.
        if (initializationState != InitializationState.READY) return

        MobileAds.setAppMuted(isMuted)
        mediators.forEach { mediator ->
            mediator.setStartMuted(isMuted, context)
        }
    }

    /**
     * Order matters: the npa extras come first, then each mediator's changes, then the test
     * targeting.
     */
    internal fun configureRequestBuilder(requestBuilder: AdManagerAdRequest.Builder) {
        disablePersonalizedAdsIfNeeded(requestBuilder)

        mediators.forEach { mediator ->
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
        // With no consent platform, requests are marked non-personalized by passing npa "1" in the
        // AdMob adapter extras.
        if (cmp == PWCMPType.None) {
            val extras = Bundle().apply {
                putString("npa", "1")
            }
            requestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
    }
}
