package com.melrelix.playwiresdk.misc

/**
 * Persisted key-value pairs; reads give null when nothing can be read.
 */
internal interface KeyValueStore {
    fun getString(key: String): String?
    fun setString(key: String, value: String)
    fun getLong(key: String, default: Long): Long?
    fun setLong(key: String, value: Long)
    fun getFloat(key: String, default: Float): Float?
    fun setFloat(key: String, value: Float)
}
