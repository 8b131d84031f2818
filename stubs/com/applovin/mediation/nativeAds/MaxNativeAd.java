// Stand-in for AppLovin MAX's MaxNativeAd (the real SDK can't be had here): the assets of a loaded
// native ad (MaxAd.getNativeAd()), as MaxNativeAdLoader.render puts them into the bound views.
package com.applovin.mediation.nativeAds;

import android.graphics.drawable.Drawable;
import android.view.View;

public class MaxNativeAd {
    private final String title;
    private final String body;
    private final String advertiser;
    private final String callToAction;
    private final MaxNativeAdImage icon;
    private final View mediaView;
    private final MaxNativeAdImage mainImage;
    private final Double starRating;
    private final float mediaContentAspectRatio;

    MaxNativeAd(String title, String body, String advertiser, String callToAction,
                MaxNativeAdImage icon, View mediaView, MaxNativeAdImage mainImage,
                Double starRating, float mediaContentAspectRatio) {
        this.title = title;
        this.body = body;
        this.advertiser = advertiser;
        this.callToAction = callToAction;
        this.icon = icon;
        this.mediaView = mediaView;
        this.mainImage = mainImage;
        this.starRating = starRating;
        this.mediaContentAspectRatio = mediaContentAspectRatio;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public MaxNativeAdImage getIcon() {
        return icon;
    }

    public View getMediaView() {
        return mediaView;
    }

    public MaxNativeAdImage getMainImage() {
        return mainImage;
    }

    public Double getStarRating() {
        return starRating;
    }

    public float getMediaContentAspectRatio() {
        return mediaContentAspectRatio;
    }

    /** An image asset of a native ad. */
    public static class MaxNativeAdImage {
        private final Drawable drawable;

        public MaxNativeAdImage(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
