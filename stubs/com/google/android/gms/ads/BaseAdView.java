// Stand-in for Google Mobile Ads' BaseAdView (the real SDK can't be had here): a view ad that a load
// fills with a placeholder creative page (in a WebView) built from the request, reporting load,
// impression and revenue.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.internal.Placeholder;

public abstract class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private AdSize adSize;
    private ResponseInfo responseInfo;
    private boolean destroyed;

    protected BaseAdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        this.onPaidEventListener = onPaidEventListener;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    protected void setAdSizeInternal(AdSize adSize) {
        this.adSize = adSize;
    }

    /** Null until an ad has loaded. */
    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest request) {
        Placeholder.post(() -> {
            if (destroyed) return;
            if (Placeholder.isInvalid(adUnitId)) {
                if (adListener != null) adListener.onAdFailedToLoad(Placeholder.invalidRequest());
                return;
            }
            fill(request);
            if (adListener != null) adListener.onAdLoaded();
            reportImpression();
        });
    }

    /** Puts the placeholder in place; AdLoader uses it too. */
    void fill(AdRequest request) {
        removeAllViews();
        addView(Placeholder.bannerView(getContext(), Placeholder.describe("banner", adUnitId, request), adSize));
        responseInfo = Placeholder.responseInfo();
    }

    /** Impression, then the paid event, each in its own main-looper turn. */
    void reportImpression() {
        Placeholder.post(() -> {
            if (destroyed) return;
            if (adListener != null) adListener.onAdImpression();
            Placeholder.post(() -> {
                if (!destroyed && onPaidEventListener != null) onPaidEventListener.onPaidEvent(Placeholder.paidValue());
            });
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
