package com.lorvemex.android.sdk

/** What the SDK is built for. */
internal class BuildInfo {
    /** The scanning script API version (the "38" of the script and config URLs), sent with ad reports. */
    val buildNumber = "38"
}

/** The SDK's defaults; the config layer holds the values (ProtectionConfig.ConfigFactory). */
internal class SdkDefaults
