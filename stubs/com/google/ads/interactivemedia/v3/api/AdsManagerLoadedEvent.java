// Stand-in for IMA's AdsManagerLoadedEvent (the real SDK can't be had here): hands the loaded
// AdsManager to AdsLoader.AdsLoadedListener.
package com.google.ads.interactivemedia.v3.api;

public class AdsManagerLoadedEvent {
    private final AdsManager adsManager;

    AdsManagerLoadedEvent(AdsManager adsManager) {
        this.adsManager = adsManager;
    }

    public AdsManager getAdsManager() {
        return adsManager;
    }
}
