/*
 * Forwards both interface calls unchanged to the static entry points of Google's
 * UserMessagingPlatform and returns whatever the library returns. It holds no state of its own.
 */
package com.melrelix.playwiresdk.consent

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform

/**
 * The default [UserMessagingPlatformInterface]: hands each call to Google's UserMessagingPlatform.
 */
internal class UserMessagingPlatformImpl : UserMessagingPlatformInterface {
    override fun getConsentInformation(context: Context): ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    override fun loadAndShowConsentFormIfRequired(
        activity: Activity,
        onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener
    ) = UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, onConsentFormDismissedListener)
}
