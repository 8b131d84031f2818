/*
 * Bridges the Mobile Ads initialization callback to a suspended coroutine: it reports a gamInit
 * event carrying the status, then resumes the caller of initialize.
 */
package com.melrelix.playwiresdk

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class GamInitListener(private val continuation: Continuation<Unit>) : OnInitializationCompleteListener {
    override fun onInitializationComplete(initializationStatus: InitializationStatus) {
        PWNotifier.notifyEvent("gamInit", false, null, hashMapOf("status" to initializationStatus))
        continuation.resume(Unit)
    }
}
