// Stand-in for Google Mobile Ads' AppOpenAd (the real SDK can't be had here): load() hands back a
// placeholder app-open ad built from the request; show() opens it full screen.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.internal.FullScreenPlaceholder;
import com.google.android.gms.ads.internal.Placeholder;

public final class AppOpenAd extends FullScreenPlaceholder {
    private AppOpenAd(String adUnitId, AdRequest request) {
        super("app open", adUnitId, request);
    }

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        Placeholder.post(() -> {
            if (Placeholder.isInvalid(adUnitId)) {
                callback.onAdFailedToLoad(Placeholder.invalidRequest());
            } else {
                callback.onAdLoaded(new AppOpenAd(adUnitId, request));
            }
        });
    }

    public void show(Activity activity) {
        showPlaceholder(activity, null);
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {}

        public void onAdFailedToLoad(LoadAdError error) {}
    }
}
