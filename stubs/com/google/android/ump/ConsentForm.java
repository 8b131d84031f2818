// Stand-in for Google UMP's ConsentForm (the real SDK can't be had here): only its dismissed listener,
// which the code passes to UserMessagingPlatform.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** error is null when the form was dismissed normally or was not needed. */
        void onConsentFormDismissed(FormError error);
    }
}
