// Not part of Google Mobile Ads' API: the concrete NativeAd that the AdLoader stand-in (the real SDK
// can't be had here) fills with placeholder assets built from the request.
package com.google.android.gms.ads.internal;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Collections;
import java.util.List;

// Public, with public getters, so that code reading the ad by reflection can call them.
public final class PlaceholderNativeAd extends NativeAd {
    private final String headline;
    private final String body;
    private final Image icon = new PlaceholderImage(0xFF34A853);
    private final List<Image> images = Collections.singletonList(new PlaceholderImage(0xFF9AA0A6));
    private final MediaContent mediaContent = () -> 16f / 9f;
    private final ResponseInfo responseInfo = Placeholder.responseInfo();
    private final AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private boolean destroyed;
    private boolean impressed;

    public PlaceholderNativeAd(String adUnitId, AdRequest request, AdListener adListener) {
        headline = "Test native ad: " + adUnitId;
        body = Placeholder.targeting(request);
        this.adListener = adListener;
    }

    @Override public String getHeadline() { return headline; }

    @Override public String getBody() { return body; }

    @Override public String getCallToAction() { return "Install"; }

    @Override public String getAdvertiser() { return Placeholder.AD_SOURCE_NAME + " test advertiser"; }

    @Override public String getStore() { return "Google Play"; }

    @Override public String getPrice() { return "Free"; }

    @Override public Double getStarRating() { return 4.5; }

    @Override public Image getIcon() { return icon; }

    @Override public List<Image> getImages() { return images; }

    @Override public MediaContent getMediaContent() { return mediaContent; }

    @Override public ResponseInfo getResponseInfo() { return responseInfo; }

    @Override
    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    @Override
    public void destroy() {
        destroyed = true;
        onPaidEventListener = null;
    }

    /** The first registration with a view is the impression: reported, then its paid event. */
    public void registered() {
        if (impressed) return;
        impressed = true;
        Placeholder.post(() -> {
            if (adListener != null) adListener.onAdImpression();
            Placeholder.post(this::reportPaid);
        });
    }

    /** Reports the revenue of the impression, unless destroyed. */
    public void reportPaid() {
        if (!destroyed && onPaidEventListener != null) onPaidEventListener.onPaidEvent(Placeholder.paidValue());
    }

    /** A solid colour with no Uri: there is no image file behind it. */
    public static final class PlaceholderImage extends Image {
        private final Drawable drawable;

        PlaceholderImage(int color) {
            drawable = new ColorDrawable(color);
        }

        @Override public Drawable getDrawable() { return drawable; }

        @Override public Uri getUri() { return null; }
    }
}
