/*
 * Abstracts the two UMP calls that PWUMPManager uses, so its constructor can take another
 * implementation in place of UserMessagingPlatformImpl.
 */
package com.melrelix.playwiresdk.consent

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation

interface UserMessagingPlatformInterface {
    fun getConsentInformation(context: Context): ConsentInformation
    fun loadAndShowConsentFormIfRequired(activity: Activity, onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener)
}
