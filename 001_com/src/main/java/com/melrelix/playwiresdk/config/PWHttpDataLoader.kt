/*
 * Builds the URL, runs the request through the executor, posts a notifier event for the outcome,
 * and maps the result to config text plus a retriable flag. A retrying wrapper can then decide
 * whether to try again.
 */
package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.PWNotifier

/**
 * http data loader for plain text data from url
 */
class PWHttpDataLoader(
    private val requestBuilder: PWHttpDataUrlRequestBuilderInterface,
    private val executor: PWConfigLoaderExecutorInterface = PWConfigLoaderExecutor()
) : PWDataLoaderInterface {

    override fun loadConfigData(handler: (data: String?, retriable: Boolean) -> Unit) {
        // If building the URL fails, no request is made and the handler runs at once on the
        // caller's thread with null, not retriable.
        val url = try {
            requestBuilder.makeConfigFileURL()
        } catch (error: Exception) {
            handler(null, false)
            return
        }

        executor.requestConfigFile(url) { statusCode, configFileData, exception ->
            if (exception != null) {
                // Exceptions are treated as transient, so this path reports retriable true.
                PWNotifier.notifyEvent(
                    event = "configHttpError", isError = false,
                    secondsToRefresh = null, data = mapOf("error" to exception)
                )
                handler(null, true)
                return@requestConfigFile
            }

            // A missing status becomes Int.MAX_VALUE, which falls outside both ranges below and so
            // counts as retriable.
            val statusCodeValue = statusCode ?: Int.MAX_VALUE

            // Since the executor only returns a body for 200, a 201 passes null data here with
            // retriable false.
            if (statusCodeValue in 200..299) {
                val successParams = configFileData?.let { mapOf("config" to it) } ?: mapOf()
                PWNotifier.notifyEvent(
                    event = "configHttpSuccess", isError = false, secondsToRefresh = null,
                    data = successParams
                )

                handler(configFileData, false)
                return@requestConfigFile
            }

            // Client errors are flagged as errors and not retried: 404 gives handler(null, false),
            // while 503 gives handler(null, true).
            val shouldNotRetry = statusCodeValue in 400..499

            PWNotifier.notifyEvent(
                event = "configHttpFailure", isError = shouldNotRetry,
                secondsToRefresh = null, data = mapOf("status" to statusCodeValue)
            )

            handler(null, !shouldNotRetry)
        }
    }
}
