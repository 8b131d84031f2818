// Stand-in for AppLovin MAX's MaxAppOpenAd (the real SDK can't be had here): loadAd() posts
// onAdLoaded (or onAdLoadFailed with -5603 for a blank ad unit id); showAd() opens a plain
// full-screen window with a Close button over the app's foreground activity and reports
// onAdDisplayed and onAdRevenuePaid; Close reports onAdHidden. With no foreground activity known
// (see AppLovinSdk.getInstance) it reports onAdDisplayFailed (-5601).
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxStandIn;

public class MaxAppOpenAd {
    private final MaxStandIn.FullScreenAd ad;

    public MaxAppOpenAd(String adUnitId) {
        ad = new MaxStandIn.FullScreenAd("App open", adUnitId, false);
    }

    public void setListener(MaxAdListener listener) {
        ad.setListener(listener);
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        ad.setRevenueListener(revenueListener);
    }

    public void loadAd() {
        ad.loadAd();
    }

    public void showAd() {
        ad.showAd(null);
    }

    public void destroy() {
        ad.destroy();
    }
}
