/*
 * Fetches a config file over HTTPS on a pooled background thread and reports the outcome through a
 * callback that runs on that same thread.
 */
package com.melrelix.playwiresdk.config

import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

class PWConfigLoaderExecutor(
    private val executorService: ExecutorService = Executors.newCachedThreadPool(Executors.defaultThreadFactory()),
    private val connectionFactory: (URL) -> HttpsURLConnection = { it.openConnection() as HttpsURLConnection }
) : PWConfigLoaderExecutorInterface {

    override fun requestConfigFile(url: URL, handler: (Int?, String?, Map<String, List<String>>?, Exception?) -> Unit) {
        executorService.execute {
            val connection = connectionFactory(url)
            connection.setRequestProperty("Content-Type", "application/json; utf-8")
            connection.setRequestProperty("Playwire-Sdk-Version", "13.1.0-alpha.3")
            // The handler gets one of three shapes. Status 200 gives the code, body and headers.
            // Any other status gives only the code. A thrown exception, such as a network failure
            // while reading the status, gives only the exception.
            try {
                val responseCode = connection.responseCode
                val headers = connection.headerFields
                if (responseCode == 200) {
                    val response =
                        connection.inputStream.bufferedReader().use { it.readText() }
                    handler(responseCode, response, headers, null)
                } else {
                    handler(responseCode, null, null, null)
                }
            } catch (e: Exception) {
                handler(null, null, null, e)
            } finally {
                // Runs on every path, so the connection is released even after an exception.
                connection.disconnect()
            }
        }
    }
}
