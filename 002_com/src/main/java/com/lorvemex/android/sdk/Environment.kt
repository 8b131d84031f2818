/*
 * Environment captures the device's build identity and kernel uname details. The companion builds
 * INSTANCE once, from android.os.Build fields and a single Os.uname() call. matches decides
 * whether a ConfigResolver.Selection applies to this device: any selection field left null acts as
 * a wildcard, and the SDK version is compared against the fixed sdkVersion string. The extension
 * properties at the end expose the same Android fields under the shorter names that the encoder
 * reads.
 */
package com.lorvemex.android.sdk

import android.os.Build
import android.system.Os

@LorvemexAPIRuntime
class Environment(
    val android: Android,
) {
    @LorvemexAPIRuntime
    class Android(
        @LorvemexAPIRuntime
        val manufacturer: String,
        @LorvemexAPIRuntime
        val model: String,
        @LorvemexAPIRuntime
        val versionCodename: String,
        @LorvemexAPIRuntime
        val versionIncremental: String,
        @LorvemexAPIRuntime
        val versionSDKInt: Int,
        @LorvemexAPIRuntime
        val versionRelease: String,
        val utsSysname: String,
        val utsMachine: String,
        val utsRelease: String,
        val utsVersion: String,
    ) { companion object }
    companion object {
        /**
         * INSTANCE is created when the companion initializes, so Build and uname are read once;
         * getInstance hands back that same object afterward.
         */
        val INSTANCE = create(this)
        fun getInstance(): Environment = INSTANCE
        fun create(companion: Companion): Environment {
            // All four uts values come from this one uname result, so they describe the same
            // kernel snapshot.
            val utsname = Os.uname()
            return Environment(
                android = Android(
                    manufacturer = Build.MANUFACTURER,
                    model = Build.MODEL,
                    versionCodename = Build.VERSION.CODENAME,
                    versionIncremental = Build.VERSION.INCREMENTAL,
                    versionSDKInt = Build.VERSION.SDK_INT,
                    versionRelease = Build.VERSION.RELEASE,
                    utsSysname = utsname.sysname,
                    utsMachine = utsname.machine,
                    utsRelease = utsname.release,
                    utsVersion = utsname.version,
                ),
            )
        }
    }

    // A selection applies when its SDK version and every set device detail match this environment
    internal fun matches(selection: ConfigResolver.Selection) =
        (selection.sdkVersionString == null || sdkVersion == selection.sdkVersionString) && run {
            // When details is null, the elvis yields true, so a selection that sets only
            // sdkVersionString matches on version alone. With details that set only model = "X1",
            // the device matches only if android.model is exactly "X1". A selection whose
            // sdkVersionString is "6.1.3" fails before any details are checked, because sdkVersion
            // is "6.1.4".
            selection.details?.run {
                (manufacturer == null || android.manufacturer == manufacturer) &&
                (model == null || android.model == model) &&
                (versionCodename == null || android.versionCodename == versionCodename) &&
                (versionIncremental == null || android.versionIncremental == versionIncremental) &&
                (versionSDKInt == null || android.versionSDKInt == versionSDKInt) &&
                (versionRelease == null || android.versionRelease == versionRelease) &&
                (utsSysname == null || android.utsSysname == utsSysname) &&
                (utsMachine == null || android.utsMachine == utsMachine) &&
                (utsRelease == null || android.utsRelease == utsRelease) &&
                (utsVersion == null || android.utsVersion == utsVersion)
            } ?: true
        }
}

// The names the environment's encoder reads the Android details under.
internal val Environment.Android.versionSdkInt get() = versionSDKInt
internal val Environment.Android.sysname get() = utsSysname
internal val Environment.Android.machine get() = utsMachine
internal val Environment.Android.release get() = utsRelease
internal val Environment.Android.version get() = utsVersion

/** The SDK version the environment reports (as ConfigMapper.encodeEnvironment writes it). */
internal val Environment.sdkVersion get() = "6.1.4"
