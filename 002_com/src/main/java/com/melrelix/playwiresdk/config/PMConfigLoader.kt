/*
 * Builds and runs the config pipeline: create picks an HTTP request builder for the backend, adds
 * retrying and, unless the cache is skipped, a file cache, then pairs that loader with a
 * PMConfigParser. loadConfig fetches raw text through the loader and passes it to the parser,
 * which reports a PMConfig or null to the caller's handler.
 */
package com.melrelix.playwiresdk.config

import android.content.Context
import java.lang.ref.WeakReference

internal class PMConfigLoader(
    private val dataLoader: PMDataLoaderInterface,
    private val configParser: PMConfigParserInterface
) : PMConfigLoaderInterface {

    companion object {
        fun create(context: Context, metadata: PMMetadata): PMConfigLoaderInterface {
            val format = "Native"
            val loggerParameters: MutableMap<String, Any?> = mutableMapOf(
                "publisher" to metadata.publisher,
                "app" to metadata.application,
                "version" to metadata.version,
                "backend" to metadata.backend,
                "skip-cache" to metadata.skipCache,
                "format" to format
            )

            val requestBuilder: PMHttpDataUrlRequestBuilderInterface = when (metadata.backend) {
                PMMetadata.Backend.S3 -> PMS3RequestBuilder(
                    publisherId = metadata.publisher,
                    appId = metadata.application,
                    versionId = metadata.version
                )
                // Only the Git backend adds a branch and token, to both the builder and the logger
                // parameters.
                PMMetadata.Backend.Git -> {
                    loggerParameters["git-branch"] = metadata.gitBranch
                    loggerParameters["git-token"] = metadata.gitToken
                    PMGitRequestBuilder(
                        publisherId = metadata.publisher,
                        appId = metadata.application,
                        versionId = metadata.version,
                        gitBranch = metadata.gitBranch,
                        gitToken = metadata.gitToken
                    )
                }
                PMMetadata.Backend.Ramp -> PMRampRequestBuilder(
                    publisherId = metadata.publisher,
                    appId = metadata.application,
                    environment = metadata.rampEnvironment
                )
            }

            val baseHttpLoader = PMHttpDataLoader(requestBuilder)
            val retrier = PMDataLoaderRetrier(
                dataLoader = baseHttpLoader,
                count = -1,
                timeInterval = 20
            )

            // Stores PMConfig.json in the app cache directory, using the retrier as its main
            // source and the plain HTTP loader, without retries, for renewal.
            val cacheLoader: PMDataLoaderInterface = PMCachedDataLoader(
                fileCache = PMFileCache("PMConfig.json", PMFileCacheStorage(context.cacheDir)),
                dataLoader = retrier,
                renewDataLoader = baseHttpLoader
            )

            // With skipCache set, every load bypasses the file cache and goes straight through the
            // retrier.
            val dataLoader = if (metadata.skipCache) retrier else cacheLoader
            val parser = PMConfigParser()

            return PMConfigLoader(dataLoader, parser)
        }
    }

    override fun loadConfig(handler: (PMConfig?) -> Unit) {
        // Only a weak reference is captured: if this loader is collected before data arrives,
        // parsing is skipped and the handler is never called.
        val weakSelf = WeakReference(this@PMConfigLoader)

        dataLoader.loadConfigData { data, reason ->
            if (data != null) {
                weakSelf.get()?.configParser?.parseConfigData(data, handler)
            } else {
                // Null data, whatever the reason, is reported as null without parsing.
                handler(null)
            }
        }
    }
}
