package com.melrelix.playwiresdk.consent

import android.app.Activity

/**
 * Callers learn only success or failure, not the consent status itself.
 */
interface PWUMPManagerType {

    /**
     * Will request to show, and show if needed, a UMP Consent screen.
     *
     * @param activity Activity for which the Consent window should be displayed for.
     * @param onComplete Allows to specify a code to be executed after the consent request has been
     *     handled.
     */
    fun requestConsent(activity: Activity, onComplete: ((Boolean) -> Unit)? = null)
}
