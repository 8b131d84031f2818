// Stand-in for Google UMP's UserMessagingPlatform (the real SDK can't be had here): a consent service
// for which no form is required; every result is posted on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static ConsentInformation consentInformation;

    private UserMessagingPlatform() {}

    /** One instance per app. */
    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) consentInformation = new PlaceholderConsentInformation();
        return consentInformation;
    }

    /** No form is required: reports dismissal with no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        MAIN.post(() -> listener.onConsentFormDismissed(null));
    }

    /** There is no privacy options form to show: reports dismissal with no error. */
    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        MAIN.post(() -> listener.onConsentFormDismissed(null));
    }

    /** After an update the privacy options are not required; reset() forgets the update. */
    private static final class PlaceholderConsentInformation implements ConsentInformation {
        private volatile PrivacyOptionsRequirementStatus status = PrivacyOptionsRequirementStatus.UNKNOWN;

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener successListener,
                                             OnConsentInfoUpdateFailureListener failureListener) {
            MAIN.post(() -> {
                status = PrivacyOptionsRequirementStatus.NOT_REQUIRED;
                successListener.onConsentInfoUpdateSuccess();
            });
        }

        @Override
        public void reset() {
            status = PrivacyOptionsRequirementStatus.UNKNOWN;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return status;
        }
    }
}
