/*
 * Fetches a config file over HTTPS on a pool thread and reports the result through a
 * three-argument callback, which runs on that pool thread rather than the caller's. A 200 response
 * passes its status and body text. Any other status passes only the status. A thrown exception
 * passes only the exception. The connection is disconnected in the finally block after the handler
 * returns.
 */
package com.melrelix.playwiresdk.config

import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

/**
 * http request executor
 */
class PWConfigLoaderExecutor(
    private val executorService: ExecutorService = Executors.newCachedThreadPool(Executors.defaultThreadFactory()),
    private val connectionFactory: (URL) -> HttpsURLConnection = { it.openConnection() as HttpsURLConnection }
) : PWConfigLoaderExecutorInterface {

    override fun requestConfigFile(url: URL, handler: (Int?, String?, Exception?) -> Unit) {
        executorService.execute {
            val urlConnection = connectionFactory.invoke(url)

            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8")
            urlConnection.setRequestProperty("Playwire-Sdk-Version", "12.1.0")

            try {
                // Only exactly 200 reads the body, so a 204 or 201 reaches the else branch and
                // gets null data.
                if (urlConnection.responseCode == HttpsURLConnection.HTTP_OK) {
                    val configFileData =
                        urlConnection.inputStream.bufferedReader().use { it.readText() }

                    handler(urlConnection.responseCode, configFileData, null)
                } else {
                    handler(urlConnection.responseCode, null, null)
                }
            } catch (e: Exception) {
                // Network failures raised while reading responseCode or the stream land here with
                // a null status.
                handler(null, null, e)
            } finally {
                urlConnection.disconnect()
            }
        }
    }
}
