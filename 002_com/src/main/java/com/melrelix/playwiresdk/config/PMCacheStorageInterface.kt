package com.melrelix.playwiresdk.config

/**
 * Storage to read, write and remove a file with specified filename
 */
internal interface PMCacheStorageInterface {
    /**
     * Any operation may throw on I/O failure, and callers must catch the exception themselves.
     */
    @Throws(Exception::class)
    fun readFile(filename: String): String?
    @Throws(Exception::class)
    fun writeFile(filename: String, contents: String)
    @Throws(Exception::class)
    fun removeFile(filename: String)
}
