/*
 * Turns a callback-based data loader and config parser into one suspending call that yields a
 * parsed PWConfig with its response headers, or throws a PWInitError. The companion builds a
 * loader from file metadata. The backend picks an HTTP request builder, which feeds a
 * PWHttpDataLoader wrapped in PWDataLoaderRetrier, and oldFormat picks the parser. The chosen
 * settings are logged once as a configMetadata event before the loader is returned.
 */
package com.melrelix.playwiresdk.config

import android.content.Context
import com.melrelix.playwiresdk.init.PWInitError
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.info
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class PWConfigLoader(
    private val dataLoader: PWDataLoaderInterface,
    private val configParser: PWConfigParserProtocol
) {

    suspend fun loadConfig(): PWConfigResponse {
        return withContext(Dispatchers.IO) {
            // Each result path resumes the coroutine once. A null body fails with ConfigLoadFailed
            // before parsing starts, and a null parse result fails with ConfigParseFailed. Only a
            // parsed config is returned, together with the headers from the same load. The third
            // callback argument, the retry flag, is ignored here, so any retrying is left to the
            // injected loader.
            suspendCancellableCoroutine { continuation ->
                dataLoader.loadConfigData { data, headers, _ ->
                    if (data == null) {
                        continuation.resumeWithException(PWInitError.ConfigLoadFailed())
                    } else {
                        configParser.parseConfig(data) { config ->
                            if (config == null) {
                                continuation.resumeWithException(PWInitError.ConfigParseFailed())
                            } else {
                                continuation.resume(
                                    PWConfigResponse(
                                        config = config,
                                        headers = headers
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        internal fun create(context: Context, metadata: PWConfigFileMetadata): PWConfigLoader {
            // This label is used only in the logged metadata; the parser choice below reads
            // oldFormat directly.
            val format = if (metadata.oldFormat) "Platform" else "Ramp"

            val configMetadata: MutableMap<String, Any?> = mutableMapOf(
                "publisher" to metadata.publisherId,
                "app" to metadata.appId,
                "version" to metadata.version,
                "backend" to metadata.backend,
                "format" to format
            )

            // The when is used as a value, so it must cover every backend case. Only the Ramp and
            // Git branches add backend-specific keys to the logged map.
            val requestBuilder = when (metadata.backend) {
                PWConfigFileMetadata.Backend.Ramp -> {
                    configMetadata += mapOf("rampEnvironment" to metadata.rampEnvironment)

                    PWRampRequestBuilder(
                        metadata.publisherId,
                        metadata.appId,
                        metadata.rampEnvironment
                    )
                }
                PWConfigFileMetadata.Backend.S3 ->
                    PWS3RequestBuilder(
                        metadata.publisherId,
                        metadata.appId,
                        metadata.version
                    )
                PWConfigFileMetadata.Backend.Git -> {
                    metadata.gitBranch?.let { configMetadata += "gitBranch" to it }
                    // Only record that a token is set; the token itself is not logged
                    metadata.gitToken?.let { configMetadata += "gitToken" to "<redacted>" }

                    // A missing branch or token reaches the builder as an empty string, while the
                    // log map simply leaves that key out.
                    PWGitRequestBuilder(
                        metadata.publisherId,
                        metadata.appId,
                        metadata.version,
                        gitBranch = metadata.gitBranch ?: "",
                        gitToken = metadata.gitToken ?: ""
                    )
                }
            }

            val baseDataLoader = PWHttpDataLoader(requestBuilder)
            val dataLoader = PWDataLoaderRetrier(baseDataLoader, -1, 20)
            val configParser =
                if (metadata.oldFormat) PWPlatformConfigParser() else PWRampToPlatformAdapterConfigParser(PWRampConfigParser())

            // Logged after the when block so that the backend-specific keys are included.
            LoggerImpl.shared.info(event = "configMetadata", data = configMetadata)

            return PWConfigLoader(dataLoader, configParser)
        }
    }
}
