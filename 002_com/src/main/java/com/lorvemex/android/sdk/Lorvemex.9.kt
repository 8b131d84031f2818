package com.lorvemex.android.sdk

import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.LinkedHashSet

@LorvemexAPI
class Lorvemex() {

    @JvmField
    var scanningScript: ScanningScript? = null
    /**
     * Entries are weak references, so a view in this set can still be garbage collected.
     */
    @JvmField
    val pendingViews = LinkedHashSet<WeakReference<LorvemexWebView?>>()

    @LorvemexAPI
    companion object {
        // Blocks the calling thread for the whole download. Every outcome, including unexpected
        // throwables, is posted to the main handler rather than thrown or returned, so the
        // callback runs on that handler's thread.
        fun downloadData(callback: (Result<ByteArray, Error>) -> Unit, url: URL) {
            val mainHandler = getMainHandler()
            val result: Result<ByteArray, Error> = try {
                run download@{
                    val urlConnection: URLConnection
                    try {
                        urlConnection = url.openConnection()
                            ?: return@download Result.Failure(
                                Error.DownloadConnectionIsNull.create(url.toString())
                            )
                    } catch (exception: IOException) {
                        return@download Result.Failure(
                            Error.DownloadFailed.create(url.toString(), exception.localizedMessage ?: "")
                        )
                    }
                    // Only the connect step is limited to 5000 ms. No read timeout is set here, so
                    // a stalled body read can still block.
                    urlConnection.connectTimeout = 5000
                    urlConnection.defaultUseCaches = true
                    urlConnection.useCaches = true
                    try {
                        urlConnection.connect()
                    } catch (exception: IOException) {
                        return@download Result.Failure(
                            Error.DownloadFailed.create(url.toString(), exception.localizedMessage ?: "")
                        )
                    }
                    val downloadResult: Result<ByteArray, Error> = run read@{
                        // If the URL connection is HTTP/HTTPS, we should also validate the HTTP status code
                        if (urlConnection is HttpURLConnection) {
                            val statusCode = try {
                                urlConnection.responseCode
                            } catch (exception: IOException) {
                                return@read Result.Failure(
                                    Error.DownloadFailed.create(url.toString(), exception.localizedMessage ?: "")
                                )
                            }
                            // Only 200 counts as success. Other 2xx codes, such as 204, are
                            // reported as failures.
                            if (statusCode != HttpURLConnection.HTTP_OK) {
                                return@read Result.Failure(
                                    Error.DownloadHTTPResponseNotOK.create(url.toString(), statusCode)
                                )
                            }
                        }
                        val inputStream: InputStream = try {
                            urlConnection.getInputStream()
                                ?: return@read Result.Failure(
                                    Error.DownloadInputStreamIsNull.create(url.toString())
                                )
                        } catch (exception: IOException) {
                            return@read Result.Failure(
                                Error.DownloadFailed.create(url.toString(), exception.localizedMessage ?: "")
                            )
                        }
                        val inputStreamReader = BufferedInputStream(inputStream, 4 * 1024)
                        val outputStream = ByteArrayOutputStream()
                        val chunk = ByteArray(4 * 1024)
                        var bytesRead: Int
                        val readResult: Result<ByteArray, Error> = try {
                            // The last chunk may be partial, so only bytesRead bytes are copied.
                            // -1 marks the end of the stream.
                            while (inputStreamReader.read(chunk).also { bytesRead = it } != -1) {
                                outputStream.write(chunk, 0, bytesRead)
                            }
                            try {
                                // Closing a ByteArrayOutputStream has no effect, so toByteArray
                                // still returns the collected bytes.
                                outputStream.close()
                                val data = outputStream.toByteArray()
                                // A response with status 200 but an empty body is still treated as
                                // a failure.
                                if (data.isEmpty()) {
                                    Result.Failure(Error.DownloadNoData.create(url.toString()))
                                } else {
                                    Result.Success(data)
                                }
                            } catch (exception: IOException) {
                                Result.Failure(
                                    Error.DownloadFailed.create(url.toString(), exception.localizedMessage ?: "")
                                )
                            }
                        } catch (exception: IOException) {
                            Result.Failure(
                                Error.DownloadFailed.create(url.toString(), exception.localizedMessage ?: "")
                            )
                        }
                        // Both streams are closed after success or failure. Close errors are
                        // ignored so they cannot replace readResult.
                        try {
                            inputStreamReader.close()
                        } catch (exception: IOException) {
                            // ignore
                        }
                        try {
                            inputStream.close()
                        } catch (exception: IOException) {
                            // ignore
                        }
                        readResult
                    }
                    // If the URL connection is HTTP/HTTPS, finalize the HTTP connection
                    if (urlConnection is HttpURLConnection) {
                        urlConnection.disconnect()
                    }
                    downloadResult
                }
            } catch (throwable: Throwable) {
                // Any Throwable, including runtime errors, is turned into Error.Unexpected instead
                // of reaching the caller.
                val error = Error.Unexpected.create(throwable)
                // The logging is guarded so a failure inside Log.e cannot stop the result from
                // being posted.
                try {
                    Log.e("LorvemexSDK", "Unexpected error $error")
                } catch (throwable: Throwable) {
                    // ignore
                }
                Result.Failure(error)
            }
            // If posting fails, the callback is never invoked.
            try {
                mainHandler.post(ResultRunnable(callback, result))
            } catch (throwable: Throwable) {
                // ignore
            }
        }
    }

}
