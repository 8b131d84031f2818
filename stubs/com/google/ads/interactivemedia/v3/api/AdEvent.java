// Stand-in for IMA's AdEvent (the real SDK can't be had here): what the AdsManager reports to its
// AdEventListeners as the ad loads, plays, pauses, resumes and ends.
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    private final AdEventType type;

    AdEvent(AdEventType type) {
        this.type = type;
    }

    public AdEventType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "AdEvent{" + type + "}";
    }

    public enum AdEventType {
        LOADED,
        CONTENT_PAUSE_REQUESTED,
        STARTED,
        PAUSED,
        RESUMED,
        COMPLETED,
        CONTENT_RESUME_REQUESTED,
        ALL_ADS_COMPLETED
    }

    /** Lambda-friendly. */
    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }
}
