// Not part of Google Mobile Ads' API: what the full-screen ad stand-ins (the real SDK can't be had
// here) share: their callbacks, and show() as a plain full-screen window with a Close button.
package com.google.android.gms.ads.internal;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class FullScreenPlaceholder {
    /** The code the real SDK reports when an ad is shown a second time. */
    private static final int ERROR_CODE_AD_REUSED = 1;

    private final String description;
    private final ResponseInfo responseInfo = Placeholder.responseInfo();
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected FullScreenPlaceholder(String kind, String adUnitId, AdRequest request) {
        description = Placeholder.describe(kind, adUnitId, request);
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * Opens the window, then reports showed, impression, the paid event and (rewarded kinds) the
     * reward, each on the main looper; Close dismisses and reports dismissed. An ad shows once.
     */
    protected void showPlaceholder(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (shown) {
            Placeholder.post(() -> {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdFailedToShowFullScreenContent(
                            new AdError(ERROR_CODE_AD_REUSED, "The ad has already been shown.", Placeholder.DOMAIN));
                }
            });
            return;
        }
        shown = true;
        Placeholder.post(() -> {
            // The ad is shown as a plain full-screen Dialog with a text and a Close button, not as
            // the ad's creative as the real SDK shows it.
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(content(activity, dialog, rewardListener != null));
            dialog.setOnDismissListener(d -> {
                if (fullScreenContentCallback != null) fullScreenContentCallback.onAdDismissedFullScreenContent();
            });
            dialog.show();
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdShowedFullScreenContent();
            Placeholder.post(() -> {
                if (fullScreenContentCallback != null) fullScreenContentCallback.onAdImpression();
                Placeholder.post(() -> {
                    // The paid event always carries the fixed Placeholder.paidValue() in this
                    // stub, whereas the real SDK reports what the impression earned.
                    if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(Placeholder.paidValue());
                    // The reward is always coins x 1 here, whereas the real SDK takes the reward
                    // type and amount from the ad unit's settings.
                    if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem("coins", 1));
                });
            });
        });
    }

    private LinearLayout content(Activity activity, Dialog dialog, boolean rewarded) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.BLACK);
        TextView text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setText(description
                + (rewarded ? "\nReward: coins x 1" : "")
                + "\nSound: " + (Placeholder.appMuted ? "muted" : "on"));
        layout.addView(text);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        layout.addView(close);
        return layout;
    }
}
