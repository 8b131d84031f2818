package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.logger.LogLevel
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.info
import com.melrelix.playwiresdk.logger.warning

/**
 * Handles the loading of configuration data over HTTP using a specified URL builder and executor.
 * This class is responsible for making the network request, handling response or errors.
 *
 * @property requestBuilder Constructs the necessary URL for the data fetching operation.
 * @property executor Executes the network request to fetch the configuration file.
 */
class PWHttpDataLoader(
    private val requestBuilder: PWHttpDataUrlRequestBuilderInterface,
    private val executor: PWConfigLoaderExecutorInterface = PWConfigLoaderExecutor()
) : PWDataLoaderInterface {

    /**
     * Loads configuration data from the URL built by the request builder. This method invokes
     * the network request and passes the data, headers and whether a retry makes sense
     * to the handler, based on the response status.
     *
     * @param handler Callback function to handle the result of the data fetch operation.
     */
    override fun loadConfigData(
        handler: (String?, Map<String, List<String>>?, Boolean) -> Unit
    ) {
        // Failing to build the URL is reported as not retryable, because the same inputs would
        // give the same result.
        val configUrl = try {
            requestBuilder.makeConfigFileURL()
        } catch (ex: Exception) {
            handler(null, null, false)
            return
        }

        // The handler's third argument tells the caller whether retrying makes sense.
        executor.requestConfigFile(configUrl) { statusCode, configFileData, headers, error ->
            error?.let {
                // A transport error wins over any status code and is treated as retryable.
                LoggerImpl.shared.warning(
                    event = "configHttp",
                    message = error.toString()
                )
                handler(null, null, true)
                return@requestConfigFile
            }

            // A missing status becomes Int.MAX_VALUE, which is outside both 2xx and 4xx, so it is
            // logged as a warning and retried.
            val code = statusCode ?: Int.MAX_VALUE
            when (code) {
                in 200..<300 -> {
                    // With a null body the success log carries no params.
                    val successParams: Map<String, Any> = configFileData?.let { mapOf("config" to it) }.orEmpty()
                    LoggerImpl.shared.info(
                        event = "configHttpSuccess",
                        data = successParams
                    )
                    // Any 2xx passes the body, which may be null, and headers on, never asking for
                    // a retry.
                    handler(configFileData, headers, false)
                }
                else -> {
                    // Client errors (4xx) are not retried
                    val isClientError = code in 400..<500
                    // 4xx is logged at ERROR and not retried; 3xx, 5xx and missing statuses are
                    // logged at WARNING and are retryable.
                    LoggerImpl.shared.log(
                        level = if(isClientError) LogLevel.ERROR else LogLevel.WARNING,
                        event = "configHttpFailure",
                        data = mapOf(
                            "status" to code
                        )
                    )
                    handler(null, null, !isClientError)
                }
            }
        }
    }
}
