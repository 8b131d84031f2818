/*
 * Runs a consent flow through the injected userMessagingPlatform and reports each outcome to the
 * caller as a Boolean callback. requestConsent builds request parameters, refreshes consent
 * information, then loads and shows the consent form if required. An error at either stage reports
 * false. Privacy-options checks and form display use the same platform object.
 */
package com.melrelix.playwiresdk.consent

import android.app.Activity
import android.content.Context

import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters

class PWUMPManagerImpl(
    private val userMessagingPlatform: UserMessagingPlatformInterface = UserMessagingPlatformImpl()
) : PWUMPManager {

    /**
     * When null, no debug settings are attached and stored consent is never reset.
     */
    override var debug: PWUMPDebug? = null

    override fun requestConsent(activity: Activity, onComplete: ((Boolean) -> Unit)?) {
        val paramBuilder = ConsentRequestParameters.Builder()
        debug?.let { paramBuilder.setConsentDebugSettings(it.debugSettings) }
        val params = paramBuilder.build()

        val consentInfo = userMessagingPlatform.getConsentInformation(activity)
        // Reset runs before the update request, so the update starts from cleared consent state.
        if (debug?.reset == true) { consentInfo.reset() }
        consentInfo.requestConsentInfoUpdate(
            activity,
            params,
            {
                // True means only that the form step returned no error, not that consent was
                // granted.
                loadAndShowConsentForm(
                    activity,
                    { onComplete?.invoke(true) },
                    { onComplete?.invoke(false) }
                )
            },
            { onComplete?.invoke(false) }
        )
    }

    override fun isPrivacyOptionsRequired(context: Context): Boolean {
        val consentInfo = userMessagingPlatform.getConsentInformation(context)
        // Any status other than REQUIRED gives false.
        return consentInfo.privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    override fun showPrivacyOptionsForm(activity: Activity, onComplete: ((Boolean) -> Unit)?) {
        userMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
            if (formError != null) {
                onComplete?.invoke(false)
            } else {
                onComplete?.invoke(true)
            }
        }
    }

    private fun loadAndShowConsentForm(
        activity: Activity,
        success: (() -> Unit)?,
        fail: (() -> Unit)?
    ) {
        userMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
            if (formError != null) {
                fail?.invoke()
            } else {
                success?.invoke()
            }
        }
    }
}
