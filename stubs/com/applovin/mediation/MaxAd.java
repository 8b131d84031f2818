// Stand-in for AppLovin MAX's MaxAd (the real SDK can't be had here): a loaded ad as handed to the
// listeners, with its revenue (USD), network name, size and, for native ads, its assets.
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdkUtils;

public interface MaxAd {
    double getRevenue();

    String getNetworkName();

    AppLovinSdkUtils.Size getSize();

    MaxNativeAd getNativeAd();
}
