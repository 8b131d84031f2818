package com.melrelix.playwiresdk.consent

import android.app.Activity
import com.google.android.ump.ConsentRequestParameters

/**
 * Another object may also inherit and implement all of the functions in the [`PWUMPManagerType`] so the class can summon a consent screen when it's time for consent collection.
 * ```
 * class MyManager : PWUMPManagerType {
 *
 *     override fun requestConsent(activity: Activity, onComplete: ((Boolean) -> Unit)?) {
 *         PWUMPManager().requestConsent(activity, onComplete)
 *     }
 * }
 * ```
 **/


internal class PWUMPManager(
    private val userMessagingPlatform: UserMessagingPlatformInterface = UserMessagingPlatformImpl()
) : PWUMPManagerType {

    /**
     * An optional variable that can be given by the implementing class to indicate that it is debug mode it wants. If null, then no debug is performed.
     * In debug mode, you can test the class by clearing the consent from the device and then simulating the dialog.
     * Ensure that `debug` is not set before launching your solution for the general public.
     */
    var debug: PWUMPDebug? = null

    /**
     * Initiates the process to request user consent for personalized ads.
     *
     * This method utilizes the Google User Messaging Platform to check for and request an update
     * on the user's consent information. If the conditions are met, it will load and show
     * a consent form.
     *
     * @param activity The activity context used to request and show consent information.
     * @param onComplete A lambda function that is called when the consent operation completes.
     *     The lambda accepts a Boolean parameter indicating whether the operation was successful.
     *     If the value is true, the consent was obtained or already set; if false, an error occurred
     *     or the consent was not obtained.
     */
    override fun requestConsent(activity: Activity, onComplete: ((Boolean) -> Unit)?) {
        // With debug null, no debug settings are attached and the request uses the device's real
        // geography.
        val params = ConsentRequestParameters.Builder().apply {
            debug?.let { pwDebug ->
                setConsentDebugSettings(pwDebug.debugSettings)
            }
        }.build()

        val consentInfo = userMessagingPlatform.getConsentInformation(activity)

        // Reset must run before requestConsentInfoUpdate so the update starts from cleared
        // consent; resetting afterwards would discard the freshly fetched state.
        if (debug?.reset == true) {
            //NOTE: Should never be `true` in production code!
            consentInfo.reset()
        }

        // On every path onComplete runs once: true or false after the form step, or false when the
        // update fails. The FormError details are dropped, so callers only see false.
        consentInfo.requestConsentInfoUpdate(
            activity,
            params,
            {
                // A successful info update does not mean a form is needed;
                // loadAndShowConsentFormIfRequired makes that decision.
                loadAndShowConsentForm(
                    activity = activity,
                    success = { onComplete?.invoke(true) },
                    failure = { onComplete?.invoke(false) },
                )
            },
            { formError ->
                onComplete?.invoke(false)
            }
        )
    }

    /**
     * Loads and shows the consent form if required by UMP (User Messaging Platform).
     *
     * @param activity The activity context used to load and show the consent form.
     * @param success A lambda function that is called when the consent form is successfully loaded and displayed.
     * @param failure A lambda function that is called when there is an error loading or displaying the consent form.
     */
    private fun loadAndShowConsentForm(activity: Activity, success: (() -> Unit)?, failure: (() -> Unit)?) {
        // A null error covers both a completed form and no form being required, so both report
        // success (true) to the caller.
        userMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
            if (formError != null) {
                // Handle the error.
                failure?.invoke()
            } else {
                // Consent has been gathered or preferences applied.
                success?.invoke()
            }
        }
    }
}
