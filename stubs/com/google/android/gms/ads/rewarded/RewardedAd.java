// Stand-in for Google Mobile Ads' RewardedAd (the real SDK can't be had here): load() hands back a
// placeholder rewarded ad built from the request; show() opens it full screen and grants the reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.internal.FullScreenPlaceholder;
import com.google.android.gms.ads.internal.Placeholder;

public final class RewardedAd extends FullScreenPlaceholder {
    private RewardedAd(String adUnitId, AdRequest request) {
        super("rewarded", adUnitId, request);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        Placeholder.post(() -> {
            if (Placeholder.isInvalid(adUnitId)) {
                callback.onAdFailedToLoad(Placeholder.invalidRequest());
            } else {
                callback.onAdLoaded(new RewardedAd(adUnitId, request));
            }
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        showPlaceholder(activity, rewardListener);
    }
}
