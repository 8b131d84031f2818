/*
 * Keeps one file's contents in memory. It reads the file once at construction and writes through
 * to storage on each save.
 */
package com.melrelix.playwiresdk.config

internal class PMFileCache : PMFileCacheInterface {
    private val filename: String
    private val cacheStorage: PMCacheStorageInterface
    private var cache: String?

    constructor(filename: String, cacheStorage: PMCacheStorageInterface) {
        this.filename = filename
        this.cacheStorage = cacheStorage

        // A read failure leaves the cache null, which looks the same as a missing file.
        cache = try {
            cacheStorage.readFile(filename)
        } catch (e: Exception) {
            null
        }
    }

    override fun get():String? {
        return cache
    }

    /**
     * The memory copy changes first, so it is updated even if the storage call throws. Null
     * contents delete the file.
     */
    override fun save(contents: String?) {
        try {
            cache = contents

            if (contents == null) {
                cacheStorage.removeFile(filename)
                return
            }


            cacheStorage.writeFile(filename, contents)
        } catch (e: Exception) {
        }
    }
}
