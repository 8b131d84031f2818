/*
 * Builds and runs the config loading pipeline. The create factory picks a request builder by
 * backend, wraps an HTTP loader in a retrier, picks a parser by format and sends the metadata as
 * an event. loadConfig then turns the callback-based loader and parser into one suspending call on
 * the IO dispatcher. Raw data goes from the loader into the parser, and the result is either a
 * PWConfig or a thrown PWInitError.
 */
package com.melrelix.playwiresdk.config

import android.content.Context
import com.melrelix.playwiresdk.PWConfig
import com.melrelix.playwiresdk.PWNotifier
import com.melrelix.playwiresdk.init.PWInitError
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PWConfigLoader(
    private val dataLoader: PWDataLoaderInterface,
    private val configParser: PWConfigParserProtocol
) {

    // Loads the raw config on the IO dispatcher and parses it; fails with a PWInitError otherwise.
    suspend fun loadConfig(): PWConfig {
        return withContext(Dispatchers.IO) {
            // suspendCoroutine bridges the two callbacks. The loader's second callback argument is
            // never read, so null data alone selects ConfigLoadFailed.
            suspendCoroutine { continuation ->
                dataLoader.loadConfigData { data, _ ->
                    if (data != null) {
                        // Parsing only starts once data is present. A null parse result is turned
                        // into ConfigParseFailed rather than returned.
                        configParser.parseConfig(data) { parsedData ->
                            if (parsedData != null) {
                                continuation.resume(parsedData)
                            } else {
                                continuation.resumeWithException(PWInitError.ConfigParseFailed())
                            }
                        }
                    } else {
                        continuation.resumeWithException(PWInitError.ConfigLoadFailed())
                    }
                }
            }
        }
    }

    companion object {
        fun create(context: Context, metadata: PWConfigFileMetadata): PWConfigLoader {
            // The when covers all three Backend values, so every metadata yields a builder without
            // an else branch.
            val requestBuilder: PWHttpDataUrlRequestBuilderInterface = when (metadata.backend) {
                PWConfigFileMetadata.Backend.Ramp -> PWRampRequestBuilder(
                    publisherId = metadata.publisherId,
                    appId = metadata.appId,
                    environment = metadata.rampEnvironment
                )
                PWConfigFileMetadata.Backend.S3 -> PWS3RequestBuilder(
                    publisherId = metadata.publisherId,
                    appId = metadata.appId,
                    version = metadata.version
                )
                PWConfigFileMetadata.Backend.Git -> PWGitRequestBuilder(
                    publisherId = metadata.publisherId,
                    appId = metadata.appId,
                    version = metadata.version,
                    branch = metadata.gitBranch ?: "",
                    token = metadata.gitToken ?: ""
                )
            }
            val httpLoader = PWHttpDataLoader(requestBuilder)
            val loader = PWDataLoaderRetrier(
                loader = httpLoader,
                maxCount = -1,
                delay = 20
            )
            // With oldFormat the platform parser reads the data directly. Otherwise a Ramp
            // parser's output is adapted to the platform form, and the same metadata is handed to
            // the adapter.
            val configParser = if (metadata.oldFormat) PWPlatformConfigParser()
                else PWRampToPlatformAdapterConfigParser(PWRampConfigParser(), metadata)
            // The backend enum is stored as the value itself. The format entry follows the same
            // oldFormat flag as the parser choice, giving "Platform" or "Ramp".
            val meta = mutableMapOf<String, Any>(
                "publisher" to metadata.publisherId,
                "app" to metadata.appId,
                "version" to metadata.version,
                "backend" to metadata.backend,
                "format" to if (metadata.oldFormat) "Platform" else "Ramp"
            )
            // Only Ramp and Git add extra keys, and the Git keys only appear when non-null. For
            // example, S3 metadata sends just the five base entries.
            if (metadata.backend == PWConfigFileMetadata.Backend.Ramp) {
                meta["rampEnvironment"] = metadata.rampEnvironment
            } else if (metadata.backend == PWConfigFileMetadata.Backend.Git) {
                metadata.gitBranch?.let {
                    meta["gitBranch"] = it
                }
                // Only record that a token is set; the token itself is kept out of the event.
                metadata.gitToken?.let {
                    meta["gitToken"] = "<redacted>"
                }
            }
            // The event is sent on every create call, before any loading happens. Loading only
            // begins when loadConfig is called.
            PWNotifier.notifyEvent("configMetadata", false, null, meta)

            return PWConfigLoader(loader, configParser)
        }
    }
}
