// Stand-in for Google Mobile Ads' AdManagerInterstitialAd (the real SDK can't be had here): load()
// hands back a placeholder interstitial built from the request; show() opens it full screen.
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.internal.FullScreenPlaceholder;
import com.google.android.gms.ads.internal.Placeholder;

public final class AdManagerInterstitialAd extends FullScreenPlaceholder {
    private AdManagerInterstitialAd(String adUnitId, AdManagerAdRequest request) {
        super("interstitial", adUnitId, request);
    }

    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            AdManagerInterstitialAdLoadCallback callback) {
        Placeholder.post(() -> {
            if (Placeholder.isInvalid(adUnitId)) {
                callback.onAdFailedToLoad(Placeholder.invalidRequest());
            } else {
                callback.onAdLoaded(new AdManagerInterstitialAd(adUnitId, request));
            }
        });
    }

    public void show(Activity activity) {
        showPlaceholder(activity, null);
    }
}
