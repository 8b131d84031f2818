/*
 * Sends one blocking HttpURLConnection request per call on the given dispatcher, which defaults to
 * IO. Any non-2xx status becomes an IOException. The connection factory can be replaced, for
 * example to supply a fake connection.
 */
package com.melrelix.playwiresdk.misc

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HTTPClientImpl(
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val connectionFactory: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }
) : HTTPClient {
    companion object {
        val shared: HTTPClient by lazy { HTTPClientImpl() }
    }

    /**
     * A body is sent as JSON in UTF-8; headers are set after Content-Type, so they may replace it.
     * The response body is read and dropped.
     */
    override suspend fun sendRequest(url: String, method: HTTPMethod, body: String?, headers: Map<String, String>?) {
        // withContext moves the blocking network work off the caller's thread. The call returns
        // only after the response has been read or an exception has been thrown.
        withContext(dispatcher) {
            val connection = connectionFactory(URL(url))
            try {
                connection.requestMethod = method.name
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                headers?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                if (body != null) {
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val responseCode = connection.responseCode
                if (responseCode !in 200..299) {
                    throw IOException("Bad server response: $responseCode")
                }
                // The response is read in full before the finally block disconnects. disconnect
                // runs on every path, including the thrown non-2xx case.
                connection.inputStream.use { it.readBytes() }
            } finally {
                connection.disconnect()
            }
        }
    }
}
