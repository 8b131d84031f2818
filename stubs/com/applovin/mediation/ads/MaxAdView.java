// Stand-in for AppLovin MAX's MaxAdView (the real SDK can't be had here): a banner/leader/MREC view.
// loadAd() fills it with a plain placeholder child that shows the ad unit id, the format and the
// local extra parameters it was given, then reports onAdLoaded to the listener and onAdRevenuePaid
// (revenue > 0) to the revenue listener, as the real SDK reports a banner. A blank ad unit id fails
// the load with MaxError -5603 (invalid ad unit id). Tapping the placeholder reports onAdClicked.
// No auto refresh: a new ad comes only from a new loadAd().
package com.applovin.mediation.ads;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxStandIn;

import java.util.LinkedHashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final MaxAdFormat adFormat;
    private final Map<String, String> extraParameters = new LinkedHashMap<>();
    private final Map<String, Object> localExtraParameters = new LinkedHashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean destroyed;

    public MaxAdView(String adUnitId, MaxAdFormat adFormat) {
        super(MaxStandIn.context());
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public void stopAutoRefresh() {
        // The stand-in never refreshes on its own.
    }

    public void loadAd() {
        if (destroyed) return;
        if (MaxStandIn.isBlank(adUnitId)) {
            MaxError error = MaxStandIn.invalidAdUnitId(adUnitId);
            MaxStandIn.post(() -> {
                if (!destroyed && listener != null) listener.onAdLoadFailed(adUnitId, error);
            });
            return;
        }
        MaxAd ad = MaxStandIn.ad(adUnitId, adFormat.getSize(), MaxStandIn.VIEW_AD_REVENUE, null);
        String text = MaxStandIn.describe(adFormat + " " + adFormat.getSize(), adUnitId, localExtraParameters);
        MaxStandIn.post(() -> {
            if (destroyed) return;
            showPlaceholder(text, ad);
            if (listener != null) listener.onAdLoaded(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }

    private void showPlaceholder(String text, MaxAd ad) {
        TextView placeholder = new TextView(getContext());
        placeholder.setText(text);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setOnClickListener(v -> {
            if (!destroyed && listener != null) listener.onAdClicked(ad);
        });
        removeAllViews();
        addView(placeholder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
