/*
 * Fetches the config file over HTTP: the builder makes the URL, the executor requests it, and each
 * path ends in one handler call with the body (or null) and a flag. The flag is false when the URL
 * cannot be built or the reply is 4xx, and true for a network error or any other non-2xx reply.
 */
package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.error
import com.melrelix.playwiresdk.logger.warning
import java.net.URL

internal class PMHttpDataLoader(
    private val requestBuilder: PMHttpDataUrlRequestBuilderInterface,
    private val executor: PMConfigLoaderExecutorInterface = PMConfigLoaderExecutor()
) : PMDataLoaderInterface {
    override fun loadConfigData(handler: (String?, Boolean) -> Unit) {
        val url = try {
            requestBuilder.makeConfigFileURL()
        } catch (e: Exception) {
            LoggerImpl.shared.error("ConfigDataLoadingHttpBadRequest", "Config failed bad request")
            handler(null, false)
            return
        }
        executor.requestConfigFile(url) { statusCode, data, error ->
            if (error != null) {
                LoggerImpl.shared.warning("ConfigDataLoadingHttpNoNetwork", "Config failed no network available")
                handler(null, true)
                return@requestConfigFile
            }

            // With no status and no error, Int.MAX_VALUE falls in neither range, so the reply is
            // logged as bad and reported with true.
            val code = statusCode ?: Int.MAX_VALUE

            if (code in 200..299) {
                handler(data, false)
            } else {
                LoggerImpl.shared.error(
                    "ConfigDataLoadingHttpBadResponse",
                    "Config failed bad response",
                    mapOf(
                        "request" to url.toString(),
                        "status code" to code
                    )
                )
                // Client errors (4xx) are reported as not retriable
                handler(null, code !in 400..499)
            }
        }
    }
}
