/*
 * Identifies a config file by publisher, app and version, and records its backend, optional git
 * branch and token, format flag and environment.
 */
package com.melrelix.playwiresdk.config

internal data class PWConfigFileMetadata(
    val publisherId: String,
    val appId: String,
    val version: String,
    val backend: Backend,
    val gitBranch: String?,
    val gitToken: String?,
    val oldFormat: Boolean,
    val rampEnvironment: RampEnvironment,
) {
    enum class Backend {
        Ramp,
        S3,
        Git,
    }

    enum class RampEnvironment {
        Staging,
        Production,
    }
}
