package com.lorvemex.android.sdk

import android.util.Log
import android.view.View
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.net.URLConnection
import java.util.LinkedHashSet

@LorvemexAPI
class Lorvemex {

    @JvmField
    var scanningScript: ScanningScript? = null
    @JvmField
    val pendingViews = LinkedHashSet<View>()

    @LorvemexAPI
    companion object {

        // Sends the payload as a POST request and posts the outcome to the main handler.
        fun uploadPayload(function: (Result<Unit>) -> Unit, url: URL, bs: ByteArray) {
            // Obtained outside the try, so an exception here reaches the caller and no callback is
            // posted.
            val handler = getMainHandler()

            val r = try {
                // Each failing step leaves this block early through the labelled return with its
                // own Result.Failure.
                run upload@{
                    val connection: URLConnection? = try {
                        url.openConnection()
                    } catch (e: IOException) {
                        return@upload Result.Failure(
                            Error.UploadFailed.create(
                                url.toString(),
                                e.localizedMessage ?: ""
                            )
                        )
                    }
                    if (connection == null) {
                        return@upload Result.Failure(
                            Error.UploadConnectionIsNull.create(
                                url.toString()
                            )
                        )
                    }

                    // Only HTTP connections are supported. After this check, connection is treated
                    // as HttpURLConnection.
                    if (connection !is HttpURLConnection) {
                        return@upload Result.Failure(
                            Error.UploadConnectionUnexpectedType.create(
                                url.toString(),
                                connection.javaClass
                            )
                        )
                    }

                    val uploadResult = run send@{
                        with(connection) {
                            // Connect timeout in milliseconds (5000 = 5 s). No read timeout is
                            // set.
                            connectTimeout = 5000
                            defaultUseCaches = false
                            useCaches = false
                            // doOutput and the request method must be set before connect(), or
                            // they can no longer be changed.
                            doOutput = true
                            setRequestProperty("Content-Type", "text/plain; charset=utf-8")

                            try {
                                requestMethod = "POST"
                            } catch (e: ProtocolException) {
                                return@send Result.Failure(
                                    Error.UploadFailed.create(
                                        url.toString(),
                                        e.localizedMessage ?: ""
                                    )
                                )
                            }

                            try {
                                connect()
                            } catch (e: IOException) {
                                return@send Result.Failure(
                                    Error.UploadFailed.create(
                                        url.toString(),
                                        e.localizedMessage ?: ""
                                    )
                                )
                            }
                        }

                        // Write
                        val outputStream: OutputStream? = try {
                            connection.outputStream
                        } catch (e: IOException) {
                            return@send Result.Failure(
                                Error.UploadFailed.create(
                                    url.toString(),
                                    e.localizedMessage ?: ""
                                )
                            )
                        }
                        if (outputStream == null) {
                            return@send Result.Failure(Error.UploadOutputStreamIsNull.create(url.toString()))
                        }

                        // Flushed below so the buffered bytes reach the connection before the
                        // response is requested.
                        val bufferedStream = BufferedOutputStream(outputStream)
                        try {
                            bufferedStream.write(bs)
                        } catch (e: IOException) {
                            return@send Result.Failure(
                                Error.UploadFailed.create(
                                    url.toString(),
                                    e.localizedMessage ?: ""
                                )
                            )
                        }

                        // The result is kept so that outputStream is closed below whether these
                        // steps succeed or fail.
                        val streamResult = run stream@{
                            try {
                                bufferedStream.flush()
                            } catch (e: IOException) {
                                return@stream Result.Failure(
                                    Error.UploadFailed.create(
                                        url.toString(),
                                        e.localizedMessage ?: ""
                                    )
                                )
                            }
                            try {
                                // Closing bufferedStream also closes outputStream, so the later
                                // close repeats it.
                                bufferedStream.close()
                            } catch (e: IOException) {
                                return@stream Result.Failure(
                                    Error.UploadFailed.create(
                                        url.toString(),
                                        e.localizedMessage ?: ""
                                    )
                                )
                            }

                            // Access the response to complete the request
                            val inputStream: InputStream? = try {
                                // Requesting the response completes the request. HttpURLConnection
                                // throws here for error status codes, so those become
                                // UploadFailed.
                                connection.inputStream
                            } catch (e: IOException) {
                                return@stream Result.Failure(
                                    Error.UploadFailed.create(
                                        url.toString(),
                                        e.localizedMessage ?: ""
                                    )
                                )
                            }
                            if (inputStream == null) {
                                return@stream Result.Failure(Error.UploadInputStreamIsNull.create(url.toString()))
                            }
                            try {
                                // The response body is never read, since only success or failure
                                // matters.
                                inputStream.close()
                            } catch (e: IOException) {
                                // Closing errors do not affect the result
                            }
                            Result.Success(Unit)
                        }

                        try {
                            outputStream.close()
                        } catch (e: IOException) {
                            // Closing errors do not affect the result
                        }
                        streamResult
                    }

                    // Reached whether the send block succeeded or failed, but not when an
                    // exception escapes.
                    connection.disconnect()
                    uploadResult
                }
            } catch (error: Throwable) {
                val wrapped = Error.Unexpected.create(error)
                try {
                    // A logging failure must not stop the failure result from being posted.
                    Log.e("LorvemexSDK", "Unexpected error $wrapped")
                } catch (e: Throwable) {
                    // Logging failures are ignored
                }
                Result.Failure(wrapped)
            }

            try {
                // If posting fails, the callback is never invoked.
                handler.post(ResultRunnable(function, r))
            } catch (e: Throwable) {
                // Posting failures are ignored
            }
        }
    }
}
