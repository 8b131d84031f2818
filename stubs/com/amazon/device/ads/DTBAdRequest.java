// Stand-in for Amazon APS's DTBAdRequest (the real SDK can't be had here): a bid request for the
// slots given to setSizes. loadAd posts onSuccess with a placeholder DTBAdResponse for the first
// slot, or onFailure when the app was never registered (AdRegistration.getInstance) or no slot
// was given.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private final DTBAdNetworkInfo networkInfo;
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public DTBAdRequest(DTBAdNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes == null ? new DTBAdSize[0] : sizes.clone();
    }

    public void loadAd(DTBAdCallback callback) {
        final String failure;
        if (AdRegistration.registeredAppKey() == null) {
            failure = "The APS SDK is not initialized: call AdRegistration.getInstance first";
        } else if (sizes.length == 0 || sizes[0] == null) {
            failure = "No ad size given to the bid request";
        } else {
            failure = null;
        }
        DTBAdResponse response = failure == null
                ? new DTBAdResponse(networkInfo == null ? null : networkInfo.network, sizes[0])
                : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) return;
            if (response != null) {
                callback.onSuccess(response);
            } else {
                callback.onFailure(new AdError(failure));
            }
        });
    }
}
