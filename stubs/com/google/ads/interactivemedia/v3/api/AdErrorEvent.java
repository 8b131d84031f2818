// Stand-in for IMA's AdErrorEvent (the real SDK can't be had here): reported to the AdsLoader's
// error listeners when the ad request fails (failed GET, or a VAST response without a MediaFile).
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
    private final String message;

    AdErrorEvent(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdErrorEvent{" + message + "}";
    }

    /** Lambda-friendly. */
    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }
}
