// Stand-in for AppLovin MAX's MaxRewardedAd (the real SDK can't be had here): one instance per ad
// unit id (getInstance). loadAd() posts onAdLoaded (or onAdLoadFailed with -5603 for a blank ad unit
// id); showAd(activity) opens a plain full-screen window with a Close button and reports
// onAdDisplayed and onAdRevenuePaid; Close reports onUserRewarded, then onAdHidden.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.MaxStandIn;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private final String adUnitId;
    private final MaxStandIn.FullScreenAd ad;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
        ad = new MaxStandIn.FullScreenAd("Rewarded", adUnitId, true);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId) {
        MaxRewardedAd instance = instances.get(adUnitId);
        if (instance == null) {
            instance = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, instance);
        }
        return instance;
    }

    public void setListener(MaxRewardedAdListener listener) {
        ad.setListener(listener);
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        ad.setRevenueListener(revenueListener);
    }

    public void loadAd() {
        ad.loadAd();
    }

    public void showAd(Activity activity) {
        ad.showAd(activity);
    }

    public void destroy() {
        ad.destroy();
        synchronized (MaxRewardedAd.class) {
            instances.remove(adUnitId, this);
        }
    }
}
