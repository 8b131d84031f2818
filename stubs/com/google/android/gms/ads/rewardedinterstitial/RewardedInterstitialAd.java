// Stand-in for Google Mobile Ads' RewardedInterstitialAd (the real SDK can't be had here): load()
// hands back a placeholder built from the request; show() opens it full screen and grants the reward.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.internal.FullScreenPlaceholder;
import com.google.android.gms.ads.internal.Placeholder;

public final class RewardedInterstitialAd extends FullScreenPlaceholder {
    private RewardedInterstitialAd(String adUnitId, AdRequest request) {
        super("rewarded interstitial", adUnitId, request);
    }

    public static void load(Context context, String adUnitId, AdRequest request,
                            RewardedInterstitialAdLoadCallback callback) {
        Placeholder.post(() -> {
            if (Placeholder.isInvalid(adUnitId)) {
                callback.onAdFailedToLoad(Placeholder.invalidRequest());
            } else {
                callback.onAdLoaded(new RewardedInterstitialAd(adUnitId, request));
            }
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        showPlaceholder(activity, rewardListener);
    }
}
