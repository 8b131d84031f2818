/*
 * Holds the application context only through a weak reference, so SDK code can fetch it later
 * without keeping it alive. Any throwable from setting or reading becomes an Error.Unexpected that
 * is logged and never rethrown.
 */
package com.lorvemex.android.sdk

import android.content.Context
import android.util.Log
import java.lang.ref.WeakReference

object AppContextHolder {
    @JvmField
    var contextRef: WeakReference<Context>? = null

    @JvmStatic
    fun setContext(context: Context) {
        try {
            // Stores applicationContext rather than the context passed in.
            contextRef = WeakReference(context.applicationContext)
        } catch (throwable: Throwable) {
            val unexpected = Error.Unexpected.fromThrowable(throwable)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
        }
    }

    /** The name the startup initializer registers the context under. */
    @JvmStatic
    fun register(context: Context) = setContext(context)

    @JvmStatic
    fun getContext(): Context? = try {
            contextRef?.get()
        } catch (throwable: Throwable) {
            val unexpected = Error.Unexpected.fromThrowable(throwable)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
            null
        }
}
