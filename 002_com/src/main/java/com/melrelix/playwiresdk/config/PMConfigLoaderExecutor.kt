/*
 * Runs HTTPS GET requests for config files on a background thread pool and reports the HTTP code,
 * the body text, or an exception to a callback.
 */
package com.melrelix.playwiresdk.config

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

internal class PMConfigLoaderExecutor: PMConfigLoaderExecutorInterface {

    /**
     * Created on the first request; the cached pool reuses idle threads, and the handler runs on
     * one of them, not on the caller's thread.
     */
    private val executor: ExecutorService by lazy { Executors.newCachedThreadPool(Executors.defaultThreadFactory()) }

    override fun requestConfigFile(url: URL, handler: (httpCode: Int?, data: String?, exception: Exception?) -> Unit) {
        executor.execute {
            val connection = (url.openConnection() as HttpsURLConnection).apply {
                setRequestProperty("Content-Type", "application/json; utf-8")
            }
            try {
                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val result: String = connection.inputStream.bufferedReader().use(BufferedReader::readText)
                    handler(responseCode, result, null)
                } else {
                    // Any code other than 200 is reported with no data and no exception.
                    handler(responseCode, null, null)
                }
            } catch (exception: Exception) {
                handler(null, null, exception)
            } finally {
                // Disconnect runs after every outcome, including after an exception.
                connection.disconnect()
            }
        }
    }
}
