/*
 * Plugs into androidx.startup: create passes its context to the shared AppContextHolder object and
 * returns that object, and it needs no other initializer to run first.
 */
package com.lorvemex.android.sdk

import android.content.Context
import android.util.Log
import androidx.startup.Initializer

/**
 * Registers the application context with the AppContextHolder at startup.
 * Failures are logged, not rethrown.
 */
@LorvemexAPIRuntime
public class LorvemexInitializer : Initializer<AppContextHolder> {
    @LorvemexAPIRuntime
    override fun create(context: Context): AppContextHolder {
        try {
            AppContextHolder.register(context)
        } catch (e: Throwable) {
            val unexpected = Error.Unexpected.from(e)
            // Logging has its own try, so even a failing Log call never escapes create.
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
        }
        return AppContextHolder
    }

    @LorvemexAPIRuntime
    override fun dependencies(): List<Class<out Initializer<*>>> = listOf()
}
