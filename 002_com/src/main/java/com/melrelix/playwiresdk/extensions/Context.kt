/*
 * Extensions on Context that give the analytics queue file path, the app's version name and the
 * current screen orientation.
 */
package com.melrelix.playwiresdk.extensions

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

/**
 * Builds the path filesDir/com.playwire.analytics.queue/pending_events.json; resolving a File only
 * forms the path and creates nothing on disk.
 */
internal val Context.defaultAnalyticsQueueFile: File
    get() = filesDir.resolve("com.playwire.analytics.queue").resolve("pending_events.json")

internal val Context.versionName: String
    get() {
        return try {
            val packageInfo: PackageInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.getPackageInfo(packageName, 0)
                }
            // A null versionName and a missing package both give "unknown", so callers always get
            // a string.
            packageInfo.versionName ?: "unknown"
        } catch (e: PackageManager.NameNotFoundException) {
            "unknown"
        }
    }

internal val Context.orientation: Int
    get() = resources.configuration.orientation
