// Stand-in for AppLovin MAX's MaxInterstitialAd (the real SDK can't be had here): loadAd() posts
// onAdLoaded (or onAdLoadFailed with -5603 for a blank ad unit id); showAd(activity) opens a plain
// full-screen window showing the ad unit id and the local extra parameters it was given, with a
// Close button, and reports onAdDisplayed and onAdRevenuePaid; Close reports onAdHidden.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxStandIn;

public class MaxInterstitialAd {
    private final MaxStandIn.FullScreenAd ad;

    public MaxInterstitialAd(String adUnitId) {
        ad = new MaxStandIn.FullScreenAd("Interstitial", adUnitId, false);
    }

    public void setListener(MaxAdListener listener) {
        ad.setListener(listener);
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        ad.setRevenueListener(revenueListener);
    }

    public void setLocalExtraParameter(String key, Object value) {
        ad.setLocalExtraParameter(key, value);
    }

    public void loadAd() {
        ad.loadAd();
    }

    public void showAd(Activity activity) {
        ad.showAd(activity);
    }

    public void destroy() {
        ad.destroy();
    }
}
