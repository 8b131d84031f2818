// Stand-in for AppLovin MAX's MaxAdViewAdListener (the real SDK can't be had here): the banner/MREC
// listener, MaxAdListener plus expand and collapse.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
