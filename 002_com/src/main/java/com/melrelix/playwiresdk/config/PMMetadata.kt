/*
 * Holds the publisher, app and version ids plus backend settings. The primary constructor keeps
 * the defaults from init: S3 backend, Production, empty git fields and no cache skip. The Context
 * constructor replaces these with values from the app manifest's meta-data and logs the result
 * once.
 */
package com.melrelix.playwiresdk.config

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.info

class PMMetadata(
    val publisher: String,
    val application: String,
    val version: String
) {
    var backend: Backend
        private set
    var gitBranch: String
        private set
    var gitToken: String
        private set
    var skipCache: Boolean
        private set
    var rampEnvironment: RampEnvironment
        private set

    /**
     * The init block runs as part of the primary constructor call, so its defaults are set before
     * this body overwrites them.
     */
    constructor(context: Context, publisher: String, application: String, version: String) : this(publisher = publisher, application = application, version = version) {
        val packageManager = context.packageManager
        val applicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // With no meta-data in the manifest the bundle is null: it reads as empty, so each setting
        // takes its fallback below.
        val bundle = applicationInfo.metaData ?: Bundle.EMPTY

        val backendString = bundle.getString("InitBackend", "")
        // A missing or unknown name, such as "" or a lowercase "ramp", makes valueOf throw, so the
        // backend falls back to Ramp, not to the S3 default from init.
        backend = try {
            Backend.valueOf(backendString)
        } catch (e: Exception) {
            Backend.Ramp
        }

        val rampEnvironmentString = bundle.getString("InitRampEnvironment", "")
        // Anything other than exactly Staging or Production gives Production.
        rampEnvironment = try {
            RampEnvironment.valueOf(rampEnvironmentString)
        } catch (e: Exception) {
            RampEnvironment.Production
        }

        gitBranch = bundle.getString("InitGitBranch", "")
        gitToken = bundle.getString("InitGitToken", "")
        skipCache = bundle.getBoolean("PMInitSkipCache", false)

        val data = hashMapOf<String, Any>(
            "publisher id" to publisher,
            "app id" to application,
            "version" to version
        )

        // Only the settings that apply to the chosen backend are logged: Ramp logs its
        // environment, and Git logs its branch and token.
        if (backend == Backend.Ramp) {
            data["ramp environment"] = rampEnvironment
        } else {
            data["backend"] = backend
            if (backend == Backend.Git) {
                data["git branch"] = gitBranch
                // The token text is not put in the log; a non-empty token shows as ***.
                data["git token"] = if (gitToken.isEmpty()) "" else "***"
            }
        }

        if (skipCache) {
            data["skip cache"] = true
        }

        LoggerImpl.shared.info("SDKInitializationUserMetadata",
            "Initialization Metadata",
            data
        )
    }

    init {
        this.backend = Backend.S3
        this.gitBranch = ""
        this.gitToken = ""
        this.skipCache = false
        this.rampEnvironment = RampEnvironment.Production
    }

    enum class RampEnvironment { Staging, Production }
    enum class Backend { S3, Git, Ramp }
}
