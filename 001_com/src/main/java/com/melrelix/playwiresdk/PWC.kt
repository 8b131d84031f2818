/*
 * Holds the SDK-wide string constants in one object: analytics event names, the parameter keys
 * under each event, and the message texts those events carry. It also holds the parts of the
 * config download addresses, the keys that config settings are read under, and the class and
 * method names of ad network adapters. Every member is a const val, so each use is inlined at
 * compile time and the object holds no state. Constants are grouped by event, with a block comment
 * or a blank line between groups.
 */
package com.melrelix.playwiresdk

// SDK-wide constants
object PWC {

    /**
     * Nested object, so its members are reached as PWC.Analytics.X. This lets them reuse names of
     * top-level constants without clashing.
     */
    object Analytics {
        // gam specific constants
        const val EVT_sdkInit = "gamInit"
            const val EVT_sdkInit_version = "sdk_version"
    }

    /**
     * SDK version string. Being const, it is copied into each caller when that caller is compiled,
     * so a module built against another build keeps its own value.
     */
    const val Version = "12.1.0"

    // SDK init event constants
    const val EVT_sdkInit = "SDKInit"
        /**
         * A more deeply indented constant belongs to the event declared above it. Indentation is
         * layout only and means nothing to Kotlin.
         */
        const val EVT_sdkInit_info = "info"

    const val EVT_gamInit = "gamInit"
        const val EVT_gamInit_status = "status"
        const val EVT_gamInit_error = "error"
        /**
         * Message text, not a key. A constant named after a key plus a suffix holds a readable
         * sentence rather than a field name.
         */
        const val EVT_gamInit_error_dontmatch = "GADApplicationIdentifier in manifest does not match value in RAMP"

    // UMP
    const val EVT_ump = "ump"
        const val EVT_ump_result = "result"

    /**
     *  Bidding Context Constants
     */
    const val EVT_CTX_bidding_index = "bidderIndex"
    const val EVT_CTX_bidding_adUnit = "bidderAdUnit"
    const val EVT_biddingStart = "biddingStart"
        const val EVT_biddingStart_timestamp = "timestamp"

    const val EVT_biddingEnd = "biddingEnd"
        /**
         * Several events reuse the literal keys timestamp, duration and error, each through its
         * own constant. Changing one constant's value affects only the events that use that
         * constant.
         */
        const val EVT_biddingEnd_timestamp = "timestamp"
        const val EVT_biddingEnd_duration = "duration"

    /**
     * Additional Load Context Constants
     */

    const val EVT_CTX_adUnit_mode = "adMode"
    const val EVT_CTX_adUnit_name = "adName"
    const val EVT_CTX_adUnit_adNetwork = "adNetwork"
    const val EVT_CTX_adUnit_gadUnitId = "gadUnitId"
    const val EVT_CTX_adUnit_appLovinUnitId = "appLovinUnitId"
    /**
     * The context keys above name the ad mode, ad name, network, unit ids and request time that
     * load events can be tagged with.
     */
    const val EVT_CTX_requestTimestamp = "requestTimestamp"

    const val EVT_adNetworkRequestSuccess = "adNetworkRequestSuccess"
        const val EVT_adNetworkRequestSuccess_timestamp = "timestamp"
        const val EVT_adNetworkRequestSuccess_duration = "duration"

    const val EVT_adNetworkRequestFail = "adNetworkRequestFail"
        const val EVT_adNetworkRequestFail_error = "error"
        const val EVT_adNetworkRequestFail_timestamp = "timestamp"
        const val EVT_adNetworkRequestFail_duration = "duration"

    const val EVT_adImpression = "adImpression"
        const val EVT_adImpression_timestamp = "timestamp"

    const val EVT_configMetadata = "configMetadata"
        const val EVT_configMetadata_Publisher = "publisher"
        const val EVT_configMetadata_App = "app"
        const val EVT_configMetadata_Version = "version"
        const val EVT_configMetadata_Backend = "backend"
        const val EVT_configMetadata_RampEnvironment = "rampEnvironment"
        const val EVT_configMetadata_Format = "format"
            /**
             * These two strings sit one level deeper than the other configMetadata keys, listed as
             * values under the format key.
             */
            const val EVT_configMetadata_Format_Platform = "Platform"
            const val EVT_configMetadata_Format_Ramp = "Ramp"
        const val EVT_configMetadata_GitBranch = "gitBranch"
        const val EVT_configMetadata_GitToken = "gitToken"

    const val EVT_configRetry = "configRetry"
        const val EVT_configRetry_Count = "count"
        /**
         * The count and total keys form a pair, for example retry 2 out of 3.
         */
        const val EVT_configRetry_Total = "total"

    const val EVT_configHttpError = "configHttpError"
        const val EVT_configHttpError_Error = "error"

    const val EVT_configHttpSuccess = "configHttpSuccess"
        const val EVT_configHttpSuccess_Config = "config"

    const val EVT_configHttpFailure = "configHttpFailure"
        const val EVT_configHttpFailure_Status = "status"
        const val EVT_configHttpFailure_Retry = "retry"

    const val EVT_configParserSuccess = "configParserSuccess"

    const val EVT_configParserError = "configParserError"
        /**
         * A message sentence, while the text constant below is a plain key; the two differ in kind
         * despite sharing a prefix.
         */
        const val EVT_configParserError_Empty = "config file is empty"
        const val EVT_configParser_Text = "text"

    const val EVT_adInitError = "adInitError"
        const val EVT_adInitError_error = "error"
        const val EVT_adInitError_error_alreadyInitialized = "ad already initialized"
        const val EVT_adInitError_error_noAdUnitName = "adUnitName was not configured"
        const val EVT_adInitError_error_noAdUnit = "adUnit Not Found"
        const val EVT_adInitError_error_badAdUnit = "wrong adUnit mode"
            /**
             * The required and configured mode labels are nested under the wrong-mode message.
             * They name the two sides being compared.
             */
            const val EVT_adInitError_error_badAdUnit_modeRequired = "mode required"
            const val EVT_adInitError_error_badAdUnit_modeConfig = "mode present in config"
        const val EVT_adInitError_error_noSizes = "adUnit not contains sizes"

    const val EVT_adLoadError = "adLoadError"
        const val EVT_adLoadError_error = "error"
        const val EVT_adLoadError_error_notPrepared = "ad not prepared to be loaded"
        const val EVT_adLoadError_error_notInternalRep = "ad internal representation not prepared"
        const val EVT_adLoadError_error_notLoaded = "ad not loaded, can't be shown"
        /**
         * Wrapped onto the next line for length only; it is still one string literal.
         */
        const val EVT_adLoadError_error_missingRequiredLoadParams =
            "missing required load params"

    const val EVT_adRefreshError = "adRefreshError"
        const val EVT_adRefreshError_error = "error"
        const val EVT_adRefreshError_error_maxReached = "ad max refresh count has been reached"
            const val EVT_adRefreshError_error_maxReached_count = "count"
        const val EVT_adRefreshError_error_early = "ad manual refresh has been early called"
            /**
             * The elapsed and required labels pair with the early-refresh message, for example 10
             * s elapsed against 30 s required.
             */
            const val EVT_adRefreshError_error_early_elapsed = "time elapsed"
            const val EVT_adRefreshError_error_early_required = "time required"
        /**
         * The single quotes inside are part of the text and need no escaping inside a
         * double-quoted Kotlin string.
         */
        const val EVT_adRefreshError_error_manual = "ad refresh is set to 'auto' and can not be manually refreshed"

    const val EVT_adDestroyError = "adDestroyError"
        const val EVT_adDestroyError_error = "error"
        const val EVT_adDestroyError_error_alreadyDestroyed = "ad already destroyed"

    // Rewarded video granted reward
    const val EVT_adReward = "adReward"
        const val EVT_adReward_type = "type"
        const val EVT_adReward_amount = "amount"

    const val EVT_adLoadWarning = "adLoadWarning"
        const val EVT_adLoadWarning_warning = "warning"
        const val EVT_adLoadWarning_warning_notProfitable = "ad loaded, but may not earn revenue"
        /**
         * A key of the load warning event, separate from the warning message itself.
         */
        const val EVT_adLoadWarning_autoReload = "autoReloadOnExpiration"


    /**
     * Address parts are kept separate. The host has no trailing slash and the extension has no
     * leading dot, so whoever joins them must add both separators.
     */
    const val PWInitHost                    = "https://app.sdkvendor.example"
    const val PWInitPlatform                = "android"
    const val PWInitBasePath                = "config"
    const val PWInitFileExtension           = "json"
    /**
     * This and the other Key constants below hold the names that settings are looked up under, not
     * the settings' values.
     */
    const val PWInitBackendKey              = "PWInitBackend"

    // GitHub config service endpoint
    const val PWInitGitHost                 = "https://raw.githubusercontent.com"
    /**
     * An owner/repository path with no leading slash, to be appended to the host above.
     */
    const val PWInitGitRepo                 = "sdkvendor/mobile-config-file"
    const val PWInitGitBranchKey            = "PWInitGitBranch"

    // GitHub authentication token key
    const val PWInitGitTokenKey             = "PWInitGitToken"

    // Old config format flag key
    const val PWInitOldFormatKey            = "PWInitOldFormat"

    // RAMP backend environment key
    const val PWInitRampEnvironmentKey      = "PWInitRampEnvironment"
    // RAMP apps path and hosts
    const val PWInitRampAppsPath            = "apps"
    const val PWInitRampProductionHost      = "https://config.sdkvendor.example"
    const val PWInitRampStagingHost         = "https://config.stg.sdkvendor.example"

    // GAD App Id key
    const val PWInitGADApplicationIdentifierKey = "com.google.android.gms.ads.APPLICATION_ID"

    /**
     * Same value as PWInitBasePath, but kept as a separate constant.
     */
    const val PWinitConfigVersionDefault    = "config"

    // test mode
    const val PWTestModeKey = "app_test_ad"

    // App open ad expiration
    const val PWAppOpenAdExpirationTimeInHours = 4L

    // Targeting contexts
    const val EVT_CTX_configTargeting = "config targeting"
    const val EVT_CTX_loadTargeting = "load targeting"
    const val EVT_CTX_globalargeting = "global targeting"
    const val EVT_CTX_unitTargeting = "unit targeting"

    // Packages && Classes

    // packages
    const val PWPackageName_Core = "com.melrelix.playwiresdk"
    const val PWPackageName_NonCOPPA = "com.melrelix.playwiresdk_noncoppa"

    // adapters
    const val PWAdNetwork_GAM = "com.melrelix.playwiresdk.PWAdNetwork_GAM"
    const val PWAdNetwork_AppLovin = "com.melrelix.playwiresdk_noncoppa.PWAdNetwork_AppLovin"

    const val PWAdBidder_Amazon = "com.melrelix.playwiresdk_noncoppa.PWAdBidder_Amazon"

    const val PWAdMediator_AppLovin = "com.melrelix.playwiresdk_noncoppa.PWAdMediator_AppLovin"
    const val PWAdMediator_Chartboost = "com.melrelix.playwiresdk_noncoppa.PWAdMediator_Chartboost"
    const val PWAdMediator_Fyber = "com.melrelix.playwiresdk_noncoppa.PWAdMediator_Fyber"
    const val PWAdMediator_Inmobi = "com.melrelix.playwiresdk_noncoppa.PWAdMediator_Inmobi"
    const val PWAdMediator_IronSource = "com.melrelix.playwiresdk_noncoppa.PWAdMediator_IronSource"
    const val PWAdMediator_Meta = "com.melrelix.playwiresdk_noncoppa.PWAdMediator_Meta"
    const val PWAdMediator_Pangle = "com.melrelix.playwiresdk_noncoppa.PWAdMediator_Pangle"
    const val PWAdMediator_Unity = "com.melrelix.playwiresdk_noncoppa.PWAdMediator_Unity"
    const val PWAdMediator_Vungle = "com.melrelix.playwiresdk_noncoppa.PWAdMediator_Vungle"
    const val PWAdMediator_Moloco = "com.melrelix.playwiresdk_noncoppa.PWAdMediator_Moloco"

    // Interface Methods
    const val PWAdNetworkRegisterMethodName = "register"
    const val PWAdNetworkConfigurationMethodName = "configureNetwork"

    // Events
    const val EVT_adNetworksRegistration = "adNetworksRegistration"
        /**
         * These registration values are display names used inside the registration event, not
         * class names.
         */
        const val EVT_adNetworksRegistration_chartboost = "Chartboost"
        const val EVT_adNetworksRegistration_inmobi = "Inmobi"
        const val EVT_adNetworksRegistration_ironSource = "IronSource"
        const val EVT_adNetworksRegistration_unity = "Unity"
        const val EVT_adNetworksRegistration_vungle = "Vungle"
        const val EVT_adNetworksRegistration_moloco = "Moloco"
        const val EVT_adNetworksRegistration_amazon = "Amazon"
        const val EVT_adNetworksRegistration_meta = "Meta"
        const val EVT_adNetworksRegistration_appLovin = "AppLovin"
        const val EVT_adNetworksRegistration_fyber = "Fyber"
        const val EVT_adNetworksRegistration_pangle = "Pangle"

    // Server constants
    const val Ramp_ServerConfig_Amazon_Name = "Amazon"

    /**
     * A full analytics base URL that already includes a path segment, unlike PWInitHost.
     */
    const val Ramp_Analytics_Host = "https://cdn.sdkvendor.example/analytics"

    // Params
    const val PWAdNetworkParam_GAMAdRequestBuilder = "GAMAdRequestBuilder"
}
