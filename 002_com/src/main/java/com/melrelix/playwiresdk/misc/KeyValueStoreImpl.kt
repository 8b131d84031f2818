/*
 * Keeps values in one private SharedPreferences file that is opened once, at construction. The
 * shared instance uses the SDK's application context. Writes use apply, so a read made right
 * afterwards already sees the new value.
 */
package com.melrelix.playwiresdk.misc

import android.content.Context
import android.content.SharedPreferences
import com.melrelix.playwiresdk.PlaywireSDK

/**
 * Backed by the "playwire_prefs" SharedPreferences. Without a context, or when the preferences
 * cannot be opened, reads give null and writes are dropped.
 */
internal class KeyValueStoreImpl(
    context: Context? = PlaywireSDK.app
) : KeyValueStore {
    companion object {
        private const val PREFERENCES = "playwire_prefs"

        val shared: KeyValueStore by lazy { KeyValueStoreImpl() }
    }

    private val prefs: SharedPreferences? =
        try {
            context?.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        } catch (_: Exception) {
            null
        }

    override fun getString(key: String): String? = prefs?.getString(key, null)

    override fun setString(key: String, value: String) {
        prefs?.edit()?.putString(key, value)?.apply()
    }

    /**
     * When the preferences exist, a missing key returns default, and only a missing store returns
     * null. A key that holds another type makes getLong throw ClassCastException.
     */
    override fun getLong(key: String, default: Long): Long? = prefs?.getLong(key, default)

    override fun setLong(key: String, value: Long) {
        prefs?.edit()?.putLong(key, value)?.apply()
    }

    override fun getFloat(key: String, default: Float): Float? = prefs?.getFloat(key, default)

    override fun setFloat(key: String, value: Float) {
        prefs?.edit()?.putFloat(key, value)?.apply()
    }
}
