// Stand-in for Google Mobile Ads' FullScreenContentCallback (the real SDK can't be had here): the
// events of a shown full-screen ad; every method is a no-op to override.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdClicked() {}

    public void onAdDismissedFullScreenContent() {}

    public void onAdShowedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError error) {}

    public void onAdImpression() {}
}
