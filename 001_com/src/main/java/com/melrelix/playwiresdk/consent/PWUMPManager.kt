/*
 * Runs the UMP consent flow: it builds request parameters with optional debug settings, optionally
 * resets stored consent, requests a consent info update, and then loads and shows the form if it
 * is required. The caller receives true on success, or false if either the update or the form step
 * reports an error.
 */
package com.melrelix.playwiresdk.consent

import android.app.Activity
import com.google.android.ump.ConsentRequestParameters

class PWUMPManager(
    private val userMessagingPlatform: UserMessagingPlatformInterface = UserMessagingPlatformImpl()
) : PWUMPManagerType {
    var debug: PWUMPDebug? = null

    override fun requestConsent(activity: Activity, onComplete: ((Boolean) -> Unit)?) {
        val paramsBuilder = ConsentRequestParameters.Builder()
        debug?.let {
            paramsBuilder.setConsentDebugSettings(it.debugSettings)
        }
        val params = paramsBuilder.build()

        val consentInformation = userMessagingPlatform.getConsentInformation(activity)

        // The reset happens before the update request, so the update starts from cleared consent
        // state.
        if (debug?.reset == true) {
            consentInformation.reset()
        }

        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            { loadAndShowConsentForm(activity, { onComplete?.invoke(true) }, { onComplete?.invoke(false) } ) },
            { _ -> onComplete?.invoke(false) }
        )
    }

    private fun loadAndShowConsentForm(activity: Activity, success: (() -> Unit)? = null, failure: (() -> Unit)? = null) {
        userMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { loadAndShowError ->
            if (loadAndShowError != null) {
                failure?.invoke()
            } else {
                success?.invoke()
            }
        }
    }
}
