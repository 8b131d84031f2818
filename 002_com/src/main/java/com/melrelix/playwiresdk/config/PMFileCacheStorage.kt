/*
 * Reads, writes and deletes named text files inside one cache directory.
 */
package com.melrelix.playwiresdk.config

import java.io.File

class PMFileCacheStorage(private val cacheDir: File) : PMCacheStorageInterface {

    override fun readFile(filename: String):String? {
        val file = File(cacheDir, filename).takeIf { it.exists() }
        // A missing file gives null; use closes the reader after the whole text has been read.
        return file?.bufferedReader().use { it?.readText() }
    }

    override fun writeFile(filename: String, contents: String) {
        val file = File(cacheDir, filename)
        file.writeText(contents)
    }

    override fun removeFile(filename: String) {
        val file = File(cacheDir,filename)
        file.delete()
    }
}
