/*
 * Keeps a capped first-in, first-out queue of analytics events in memory and mirrors it to a JSON
 * file through AtomicFile. Each public method first loads the file once, lazily. After that,
 * append adds events, drops the oldest past the cap and rewrites the file. Peek reads from the
 * head without removing anything, and removeFirst discards a given number of head events and
 * rewrites the file. A single mutex guards the list and the loaded flag, and disk work runs on the
 * injected dispatcher.
 */
package com.melrelix.playwiresdk.analytics

import android.util.AtomicFile
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.extensions.defaultAnalyticsQueueFile
import com.melrelix.playwiresdk.logger.Logger
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.error
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

internal class AnalyticsEventStoreImpl(
    private val file: File = PlaywireSDK.app!!.defaultAnalyticsQueueFile,
    private val logger: Logger = LoggerImpl.shared,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AnalyticsEventStore {
    companion object {
        val shared: AnalyticsEventStore by lazy { AnalyticsEventStoreImpl() }
    }

    private val mutex = Mutex()
    private val atomicFile = AtomicFile(file)
    private val maxPendingEvents = 1000
    private val json = Json {
        prettyPrint = false
        ignoreUnknownKeys = true
    }
    private var pendingEvents = mutableListOf<AnalyticsEvent>()

    private var isLoaded = false
    /**
     * The unlocked isLoaded check is a fast path; the recheck inside the lock makes concurrent
     * first callers load only once.
     */
    private suspend fun loadIfNeeded() {
        if (isLoaded) return
        withContext(dispatcher) {
            mutex.withLock {
                if (isLoaded) return@withLock
                try {
                    if (file.exists()) {
                        val data = try {
                            // Read through AtomicFile first and fall back to reading the file directly
                            atomicFile.readFully() ?: file.readBytes()
                        } catch (e: Exception) {
                            file.readBytes()
                        }

                        val diskData = String(data, Charset.defaultCharset())

                        // A file holding only the JSON literal null is treated as an empty queue.
                        if (diskData.isNotEmpty() && diskData != "null") {
                            pendingEvents = json.decodeFromString<List<AnalyticsEvent>>(diskData).toMutableList()
                        }
                    } else {
                        file.parentFile?.mkdirs()
                    }
                } catch (exception: Exception) {
                    logger.error("analyticsEventStore", exception.toString())
                }
                // Set even when reading or decoding failed, so a bad file is not retried; the
                // queue starts empty and the next save overwrites it.
                isLoaded = true
            }
        }
    }

    override suspend fun isEmpty(): Boolean {
        loadIfNeeded()
        return mutex.withLock {
            pendingEvents.isEmpty()
        }
    }

    override suspend fun append(events: List<AnalyticsEvent>) {
        if (events.isEmpty()) return
        loadIfNeeded()
        withContext(dispatcher) {
            mutex.withLock {
                pendingEvents.addAll(events)
                // Trimming happens before the save, so the file never holds more than the cap.
                enforceQueueLimit()
                saveToDisk()
            }
        }
    }

    override suspend fun peek(limit: Int): List<AnalyticsEvent> {
        loadIfNeeded()
        return mutex.withLock {
            pendingEvents.take(limit)
        }
    }

    override suspend fun removeFirst(count: Int) {
        loadIfNeeded()
        withContext(dispatcher) {
            mutex.withLock {
                // A count above the queue size is clamped; zero or a negative count changes
                // nothing and skips the disk write.
                val safeCount = minOf(count, pendingEvents.size)
                if (safeCount > 0) {
                    pendingEvents.subList(0, safeCount).clear()
                    saveToDisk()
                }
            }
        }
    }

    private fun enforceQueueLimit() {
        // With 990 pending and 20 appended, size is 1010, so the oldest 10 are dropped.
        val dropCount = maxOf(0, pendingEvents.size - maxPendingEvents)
        if (dropCount > 0) {
            pendingEvents.subList(0, dropCount).clear()
        }
    }

    private fun saveToDisk() {
        try {
            val data = json.encodeToString(pendingEvents).toByteArray(Charset.defaultCharset())

            // If writing fails, failWrite abandons the partial write so the last committed file
            // stays; this inner failure is not logged, while encoding errors reach the outer catch
            // and are logged.
            var fos: FileOutputStream? = null
            try {
                fos = atomicFile.startWrite()
                fos.write(data)
                atomicFile.finishWrite(fos)
            } catch (e: Exception) {
                fos?.let { atomicFile.failWrite(it) }
            }
        } catch (e: Exception) {
            logger.error("analyticsEventStore", e.toString())
        }
    }
}
