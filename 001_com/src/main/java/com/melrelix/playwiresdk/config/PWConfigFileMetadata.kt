/*
 * Describes where a config file comes from: ids, one of three backends, optional Git branch and
 * token, an old-format flag and a Ramp environment.
 */
package com.melrelix.playwiresdk.config

data class PWConfigFileMetadata(
    val publisherId: String,
    val appId: String,
    val version: String,
    val backend: Backend,
    val gitBranch: String?,
    val gitToken: String?,
    val oldFormat: Boolean,
    val rampEnvironment: RampEnvironment
) {
    enum class Backend { Ramp, S3, Git }
    enum class RampEnvironment { Staging, Production }
}
