/*
 * Holds compile-time constants shared across the SDK. These include the SDK version, the app-open
 * ad lifetime, and the hosts, paths and file extensions used to fetch a remote configuration. It
 * also holds the keys under which settings and the cached config are looked up.
 */
package com.melrelix.playwiresdk

object Constants {
    const val Version = "13.1.0-alpha.3"

    /**
     * This is a Long, so converting it stays in Long range; 4 hours is 14,400,000 milliseconds.
     */
    const val AppOpenAdExpirationTimeInHours = 4L

    const val InitHost = "https://app.vendor.example"
    const val InitPlatform =  "android"
    const val InitBasePath = "config"
    const val InitS3BasePath = "mobile-config"
    const val InitFileExtension = "json"
    const val InitSkipCacheKey = "PMInitSkipCache"
    const val InitBackendKey = "InitBackend"

    const val InitGitHost = "https://raw.githubusercontent.com"
    const val PWInitGitRepo = "sdkvendor/mobile-config-file"
    /**
     * Unlike PWInitGitRepo, this path already ends with the refs/heads segment.
     */
    const val PMInitGitRepo = "sdkvendor/mobile-config-file/refs/heads"
    const val InitGitBranchKey = "InitGitBranch"
    const val InitGitTokenKey = "InitGitToken"

    const val InitRampEnvironmentKey = "InitRampEnvironment"
    const val InitRampAppsPath = "apps"
    const val InitRampProductionHost = "https://config.vendor.example"
    const val PWInitRampStagingHost = "https://config.stg.vendor.example"
    const val PMInitRampStagingHost = "https://configs-dev.vendor.example"

    /**
     * This is the standard manifest meta-data key for the Google Mobile Ads application ID.
     */
    const val InitGADApplicationIdentifierKey = "com.google.android.gms.ads.APPLICATION_ID"
    const val InitOldFormatKey = "PWInitOldFormat"
    const val InitConfigVersionDefault = "config"
    const val InitRampConfig = "mobile_config.json"
    const val InitConfigCacheFileName = "PMConfig.json"


    const val AdNetworkParamGAMAdRequestBuilder = "GAMAdRequestBuilder"

    const val TestModeKey = "app_test_ad"

    const val RampAnalyticsHost = "https://cdn.vendor.example/analytics"
    const val RampServerConfigAmazonName = "Amazon"
}
