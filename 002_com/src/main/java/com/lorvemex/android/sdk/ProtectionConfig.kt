/*
 * Builds the SDK's protection configuration by merging user Settings with an optional remotely
 * resolved config, then derives service URLs and the per-WebView script config from the result.
 * fromSettings resolves each value in one of three ways: through ConfigSource.resolve under the
 * remote merge policy, directly from the remote config with a fixed default, or as a flag made by
 * comparing a remote rate with a random roll the caller supplies. The finished ProtectionConfig
 * exposes alias getters, a refresh interval derived from its time to live, and a scanning-script
 * URL built from the property id. buildConfigBundle packs the MetricsConfig values into WebView
 * parameters and serializes them to a JSON string. If either encoding step fails, it uses the
 * default WebView config instead.
 */
package com.lorvemex.android.sdk

import android.net.Uri
import com.lorvemex.android.sdk.ConfigHolder.ScriptTemplate
import com.lorvemex.android.sdk.Parser as JsonCoding
import java.net.MalformedURLException
import java.net.URL

/**
 * The [ProtectionConfig] contains the configuration composed from the user [Settings]
 * and the remotely fetched config.
 */
internal class ProtectionConfig(
    val propertyId: PropertyId,
    val isSampled: Boolean,
    val isInAppScanningEnabled: Boolean,
    val inAppConfigTimeToLive: Dimension,
    val isLoadTimeLimited: Boolean,
    val isRenderTimeLimited: Boolean,
    val isAnalyticsEnabled: Boolean,
    val reportingMode: AdReporter.Mode,
    val inAppErrorsTagsToReport: Set<Error.ErrorTag>,
    val detectionMode: DetectionObserving.Mode,
    val isBidsRequestLimited: Boolean,
    val isViewLimited: Boolean,
    val isCrashLimited: Boolean,
    val isClickLimited: Boolean,
    val isNetworkLimited: Boolean,
    val isCacheLimited: Boolean,
    val isMemoryLimited: Boolean,
    val integrationValues: IntArray,
    val samplingThreshold: Double,
    val isTimeoutEnabled: Boolean,
    val viewabilityThreshold: Double,
    val isScanningLimited: Boolean,
    val virtualMemoryThreshold: Limit,
    val deviceMemoryThreshold: Limit,
    val slotMatching: SlotMatching.Configuration.SlotMode,
    val environmentPolicy: EnvironmentPolicy,
    val environmentInclude: EnvironmentFilter,
    val environmentExclude: EnvironmentFilter,
    val errorReportingServer: URL,
    val binaryTypes: Array<String>?,
    val configServer: URL,
    val scanningScriptServer: URL,
    val metricsConfig: MetricsConfig,
) {
    /**
     * Returns this same instance rather than a copy, so a bundle made by ConfigBundle.copy shares
     * its ProtectionConfig with the original.
     */
    fun asBaseConfig() = this

    // The names the encoder and the instance read these values under.
    val enabled get() = isSampled
    val integrationNames get() = binaryTypes
    val metricsServer get() = configServer
    /**
     * Both reportingContext and reporting resolve to propertyId. That is the sourceId chosen in
     * fromSettings, not necessarily the user's own property id.
     */
    val reportingContext get() = propertyId
    val reporting get() = propertyId

    /** How often the config is fetched again: its time to live, when it has a fixed one. */
    val refreshInterval: RefreshInterval
        get() = when (val timeToLive = inAppConfigTimeToLive) {
            is Dimension.Fixed -> RefreshInterval.Seconds(timeToLive.value)
            is Dimension.Auto -> RefreshInterval.Disabled
        }



    // The run-time checks handed to Runtime.validate; the config asks for none to fail.
    fun runtimeCheckSdk() = true
    fun runtimeCheckDevice() = true
    fun runtimeCheckApp() = true
    fun runtimeCheckWebView() = true
    fun runtimeCheckOs() = true

    internal fun buildScanningScriptUrl(versionScanningScriptAPI: VersionScanningScriptAPI): URL {
        // Going through Uri.buildUpon keeps any path already on the server URL. appendPath encodes
        // each segment, so a slash inside the property id does not create an extra segment.
        val uriBuilder = Uri.parse(scanningScriptServer.toString()).buildUpon()
        with(uriBuilder) {
            appendPath(propertyId.value)
            appendPath("sdk")
            // scanning script API version
            appendPath("38")
            appendPath("wrap.js")
        }
        val url = uriBuilder.build().toString()
        return try {
            URL(url)
        } catch (e: MalformedURLException) {
            // If the built string cannot be parsed as a URL, the bare server is returned without
            // the property and script path.
            scanningScriptServer
        }
    }

    /**
     * Pairs a ProtectionConfig with the WebView config that buildConfigBundle generated from it.
     */
    internal class ConfigBundle(
        val baseConfig: ProtectionConfig,
        val configForAllWebViews: Ads.WebViewConfig,
    ) {
        /**
         * Builds a new bundle that holds the same config and WebView config objects; neither of
         * them is duplicated.
         */
        fun copy() = ConfigBundle(baseConfig.asBaseConfig(), configForAllWebViews)
    }

    /**
     * Holds the metrics server, the sample rate and nullable JSON values that buildConfigBundle
     * forwards to the WebView parameters. A null here means the remote config supplied no value.
     */
    class MetricsConfig(
        val metricsServer: URL,
        val sampleRate: Int,
        val sampleWeight: JsonValue?,
        val timingLimit: JsonValue?,
        val counterBuckets: JsonValue.Boolean?,
        val loadTimeLimit: JsonValue?,
        val renderTimeLimit: JsonValue?,
        val errorLimit: JsonValue?,
        val bidLimit: JsonValue?,
        val viewLimit: JsonValue?,
        val clickLimit: JsonValue?,
        val dropLimit: JsonValue?,
        val crashLimit: JsonValue?,
        val networkLimit: JsonValue?,
        val cacheLimit: JsonValue?,
        val memoryLimit: JsonValue?,
    ) {
        companion object
    }

    fun buildConfigBundle(markers: ScriptTemplate): ConfigBundle = with(metricsConfig) {
        // The arguments are positional and must follow the Parameters constructor order.
        // Reordering fields of the same type on either side would swap their values without a
        // compile error.
        val parameters = Ads.WebViewConfig.Parameters(
            propertyId,
            metricsServer,
            markers.crmPrcSrc,
            loadTimeLimit,
            renderTimeLimit,
            sampleWeight,
            sampleRate,
            timingLimit,
            counterBuckets,
            errorLimit,
            bidLimit,
            viewLimit,
            clickLimit,
            dropLimit,
            crashLimit,
            networkLimit,
            cacheLimit,
            memoryLimit,
        )
        // Serialize the parameters into the script config; fall back to the default config on failure
        val generated = when (
            val encoded = JsonCoding.encodeToBytes(
                parameters,
                JsonSerializer(Ads.WebViewConfig.Parameters.serializer),
            )
        ) {
            is Result.Success -> when (val decoded = JsonCoding.bytesToString(encoded.value)) {
                is Result.Success -> Result.Success(Ads.WebViewConfig(decoded.value))
                is Result.Failure -> Result.Failure(Error.ConfigInWebViewGeneratingFailed.from(decoded.error))
            }
            is Result.Failure -> Result.Failure(Error.ConfigInWebViewGeneratingFailed.from(encoded.error))
        }
        // Either failure still yields a bundle, built with Ads.WebViewConfig.DEFAULT, so callers
        // never receive an error from this method.
        val webViewConfig = when (generated) {
            is Result.Success -> generated.value
            is Result.Failure -> Ads.WebViewConfig.DEFAULT
        }
        // The explicit label is required because inside with(metricsConfig) a plain this would be
        // the MetricsConfig.
        ConfigBundle(this@ProtectionConfig, webViewConfig)
    }

    /**
     * Holds the fallback values and the factory; every default below is used only when the
     * matching remote or user value is null.
     */
    companion object ConfigFactory {
        /** Ensures the class is initialized. */
        fun ensureInitialized() = Unit

        // Defaults used when neither the user settings nor the remote config provide a value
        private val protectedByUrl = URL("https://metrics.example/")
        /**
         * With this default reporting mode, fromSettings always chooses MatchingWithHeuristics for
         * the slot mode.
         */
        internal val defaultReportingMode = AdReporter.Mode.WithSlotMatching
        internal val defaultDetectionMode: DetectionObserving.Mode = DetectionObserving.Mode.Disabled
        /**
         * fromSettings assigns this to configServer unconditionally, so every config carries it
         * regardless of the remote config.
         */
        internal val defaultCdnUrl = URL("https://cdn.example/")
        /**
         * A Fixed time to live becomes RefreshInterval.Seconds with the same value, so this
         * default gives Seconds(3600.0). An Auto time to live disables refresh.
         */
        private val defaultInAppTtl = Dimension.Fixed(3600.0)
        private val defaultErrorTags = setOf<Error.ErrorTag>()
        private val defaultIntegrationValues = intArrayOf()
        private val defaultVirtualMemoryThreshold = Limit.ThresholdLimitDefaults
        private val defaultDeviceMemoryThreshold = Limit.ThresholdLimitDefaults
        private val defaultScanningScriptServer = URL("https://cdn.example/")
        private val defaultEnvironmentPolicy = EnvironmentPolicy.DisallowIncludeExclude
        private val defaultEnvironmentInclude = EnvironmentFilter.Default
        private val defaultEnvironmentExclude = EnvironmentFilter.Default

        /**
         * Builds the [ProtectionConfig] from the user settings and the remote config.
         * The roll values are random draws compared against the remote ratios.
         */
        fun fromSettings(
            user: Settings,
            remoteSettings: ConfigResolver.ResolvedConfig?,
            sampleRate: UInt,
            ratioRoll: Double,
            loadTimeRoll: Double,
            renderTimeRoll: Double,
            limitRoll: Double,
        ): ProtectionConfig {
            // With no resolved remote config, remote is null and every remote-backed value below
            // takes its default.
            val remote = remoteSettings?.config
            // The merge policy decides how ConfigSource.resolve weighs user against remote values;
            // it is InApp when there is no remote config.
            val source: ConfigSource = remote?.mergePolicy ?: ConfigSource.InApp
            // This becomes the config's propertyId and therefore the first path segment of the
            // scanning-script URL.
            val sourceId = remoteSettings?.source ?: user.propertyId
            // A null result falls back to 1.0, which samples every roll below 1.0.
            val samplingThresholdSettings = ConfigSource.resolve(source, user.enableRate, remote?.enableRate) ?: 1.0
            // Passed positionally as the third constructor argument, isInAppScanningEnabled, and
            // defaults to true.
            val consoleLogsSettings = ConfigSource.resolve(source, user.enableHTTPCache, remote?.httpCachingEnabled) ?: true
            // Uses strict less-than: with threshold 0.25, a roll of 0.1 is sampled and a roll of
            // 0.3 is not. A threshold of 0.0 never samples.
            val isSampled = ratioRoll < samplingThresholdSettings
            // May stay null; it is stored as MetricsConfig.timingLimit.
            val debugEnabledEntry = ConfigSource.resolve(source, user.blocklistDataUrlPresent, remote?.webViewDebugEnabled)
            // Taken from the user settings alone, with no remote override; it is stored as
            // counterBuckets.
            val forceBlockOnLoadEntry = user.addIntegrationDetails
            val reportingModeSettings = user.adReporterMode ?: defaultReportingMode
            val detectionModeSettings = user.detectionObservingMode ?: defaultDetectionMode
            // Slot matching is needed when either reporting or detection uses it
            val slotMode: SlotMatching.Configuration.SlotMode = when {
                // The slot mode is Disabled only when reporting is WithoutSlotMatching and
                // detection is Disabled; every other combination matches with heuristics.
                reportingModeSettings == AdReporter.Mode.WithoutSlotMatching -> when (detectionModeSettings) {
                    is DetectionObserving.Mode.Disabled -> SlotMatching.Configuration.SlotMode.Disabled
                    else -> SlotMatching.Configuration.SlotMode.MatchingWithHeuristics
                }
                else -> SlotMatching.Configuration.SlotMode.MatchingWithHeuristics
            }
            val virtualMemoryThreshold = remote?.deviceMemoryThreshold ?: defaultVirtualMemoryThreshold
            val deviceMemoryThreshold = remote?.virtualMemoryThreshold ?: defaultDeviceMemoryThreshold
            val scanningScriptServerEntry = remote?.scanningScriptServer ?: defaultScanningScriptServer
            // This one URL serves as the metrics server and as the base of the error-reporting
            // URL.
            val baseConfigUrl = remote?.metricsServer ?: protectedByUrl
            val isAnalyticsEnabled = remote?.adReporterEnabled ?: true
            val inAppConfigTimeToLive = remote?.timeToLive ?: defaultInAppTtl
            // Uses strict greater-than, so the 0.0 default never limits. A rate of 0.5 against a
            // roll of 0.3 sets the flag, while a roll of 0.5 does not.
            val isLoadTimeLimited = (remote?.initSamplingRate ?: 0.0) > loadTimeRoll
            val isRenderTimeLimited = (remote?.updateSamplingRate ?: 0.0) > renderTimeRoll
            val inAppErrorsTagsToReport = remote?.errorsTagsToReport ?: defaultErrorTags
            // The bid and view limits compare against the same limitRoll. Whenever the two rates
            // are equal, both flags come out the same.
            val isBidsRequestLimited = (remote?.detectionObservingSubmitRate ?: 0.0) > limitRoll
            val isViewLimited = (remote?.detectionObservingCallbackRate ?: 0.0) > limitRoll
            // Defaults to true when remote is absent, unlike the neighbouring limit flags, which
            // default to false.
            val isCrashLimited = remote?.integrationEnabled ?: true
            val isClickLimited = remote?.findPreferByField ?: false
            val isNetworkLimited = remote?.findFallbackToAlternative ?: false
            val isCacheLimited = remote?.integrationPreferByImported ?: false
            val isMemoryLimited = remote?.integrationFallbackToAlternative ?: false
            val integrationValues = remote?.integrationImportedValues ?: defaultIntegrationValues
            val samplingThreshold = remote?.environmentSamplingRate ?: 0.0025
            val isTimeoutEnabled = remote?.scanningEnabled ?: true
            val viewabilityThreshold = remote?.environmentSamplingRate ?: 0.0025
            val isScanningLimited = remote?.scanningEnabled ?: true
            val environmentPolicy = remote?.environmentPolicy ?: defaultEnvironmentPolicy
            val environmentInclude = remote?.environmentInclude ?: defaultEnvironmentInclude
            val environmentExclude = remote?.environmentExclude ?: defaultEnvironmentExclude
            val errorReportingServerBuilder = Uri.parse(baseConfigUrl.toString()).buildUpon()
            with(errorReportingServerBuilder) {
                appendPath("werror")
            }
            val errorReportingServer: URL = try {
                URL(errorReportingServerBuilder.run { build().toString() })
            } catch (e: MalformedURLException) {
                // On a malformed result, error reports go to the unchanged base URL.
                baseConfigUrl
            }
            // Null when no remote config was resolved; it is exposed through the integrationNames
            // getter.
            val binaryTypes = remoteSettings?.selectedConfigs
            val configServer: URL = defaultCdnUrl
            // sampleRate.toInt() reinterprets the bits, so a UInt above Int.MAX_VALUE becomes a
            // negative Int.
            val baseConfig = MetricsConfig(
                metricsServer = baseConfigUrl,
                sampleRate = sampleRate.toInt(),
                sampleWeight = remote?.webViewAdReporterEnabled,
                timingLimit = debugEnabledEntry,
                counterBuckets = forceBlockOnLoadEntry,
                loadTimeLimit = remote?.webViewAdReporterEnabled,
                renderTimeLimit = remote?.adReporterEndpoint,
                errorLimit = remote?.webViewErrorsTagsToReport,
                bidLimit = remote?.passbackVariables,
                viewLimit = remote?.malwareScanningRules,
                clickLimit = remote?.expandablesRate,
                dropLimit = remote?.malwareScanningRules,
                crashLimit = remote?.creativeSamplingRate,
                networkLimit = remote?.autoCloseInterstitials,
                cacheLimit = remote?.exclusionScanningRules,
                memoryLimit = remote?.webViewScanningEnabled,
            )
            // The arguments are positional in the constructor's order. For example, sourceId fills
            // propertyId and consoleLogsSettings fills isInAppScanningEnabled, so the two lists
            // must change together.
            return ProtectionConfig(
                sourceId,
                isSampled,
                consoleLogsSettings,
                inAppConfigTimeToLive,
                isLoadTimeLimited,
                isRenderTimeLimited,
                isAnalyticsEnabled,
                reportingModeSettings,
                inAppErrorsTagsToReport,
                detectionModeSettings,
                isBidsRequestLimited,
                isViewLimited,
                isCrashLimited,
                isClickLimited,
                isNetworkLimited,
                isCacheLimited,
                isMemoryLimited,
                integrationValues,
                samplingThreshold,
                isTimeoutEnabled,
                viewabilityThreshold,
                isScanningLimited,
                virtualMemoryThreshold,
                deviceMemoryThreshold,
                slotMode,
                environmentPolicy,
                environmentInclude,
                environmentExclude,
                errorReportingServer,
                binaryTypes,
                configServer,
                scanningScriptServerEntry,
                baseConfig,
            )
        }
    }
}
