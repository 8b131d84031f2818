// Stand-in for Google Mobile Ads' AdListener (the real SDK can't be had here): the events of a view
// ad or an AdLoader; every method is a no-op to override.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError error) {}

    public void onAdOpened() {}

    public void onAdClosed() {}

    public void onAdImpression() {}

    public void onAdClicked() {}
}
