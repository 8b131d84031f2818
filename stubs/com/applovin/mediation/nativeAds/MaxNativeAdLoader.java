// Stand-in for AppLovin MAX's MaxNativeAdLoader (the real SDK can't be had here): loadAd() posts
// onNativeAdLoaded(null, ad) with a placeholder native ad (title, body, advertiser, call to action,
// icon, main image, star rating 4.5, aspect ratio 16:9), or onNativeAdLoadFailed with -5603 for a
// blank ad unit id. render(view, ad) puts the assets into the views the binder names (found by id)
// and then reports the impression's revenue (> 0) to the revenue listener; tapping the call to
// action reports onNativeAdClicked.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxStandIn;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private final Set<MaxAd> destroyedAds = Collections.newSetFromMap(new IdentityHashMap<>());
    private MaxNativeAdListener listener;
    private MaxAdRevenueListener revenueListener;

    public MaxNativeAdLoader(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        if (MaxStandIn.isBlank(adUnitId)) {
            MaxError error = MaxStandIn.invalidAdUnitId(adUnitId);
            MaxStandIn.post(() -> {
                if (listener != null) listener.onNativeAdLoadFailed(adUnitId, error);
            });
            return;
        }
        // Every call builds the same fixed assets locally and never fetches anything, unlike the
        // real loader, which requests an ad from the network; the media view is left null, so
        // render falls back to showing the main image.
        MaxNativeAd nativeAd = new MaxNativeAd(
                "AppLovin MAX test ad",
                "Native ad for ad unit " + adUnitId,
                MaxStandIn.NETWORK_NAME,
                "Install",
                new MaxNativeAd.MaxNativeAdImage(new ColorDrawable(Color.BLUE)),
                null,
                new MaxNativeAd.MaxNativeAdImage(new ColorDrawable(Color.LTGRAY)),
                4.5,
                16f / 9f);
        MaxAd ad = MaxStandIn.ad(adUnitId, new AppLovinSdkUtils.Size(0, 0), MaxStandIn.VIEW_AD_REVENUE, nativeAd);
        MaxStandIn.post(() -> {
            if (listener != null) listener.onNativeAdLoaded(null, ad);
        });
    }

    public boolean render(MaxNativeAdView view, MaxAd ad) {
        MaxNativeAd nativeAd = ad == null ? null : ad.getNativeAd();
        if (view == null || nativeAd == null || destroyedAds.contains(ad)) return false;
        MaxNativeAdViewBinder binder = view.binder;
        Context context = view.getContext();

        setText(view, binder.titleTextViewId, nativeAd.getTitle());
        setText(view, binder.bodyTextViewId, nativeAd.getBody());
        setText(view, binder.advertiserTextViewId, nativeAd.getAdvertiser());
        setText(view, binder.callToActionButtonId, nativeAd.getCallToAction());

        View icon = find(view, binder.iconImageViewId);
        if (icon instanceof ImageView && nativeAd.getIcon() != null) {
            ((ImageView) icon).setImageDrawable(nativeAd.getIcon().getDrawable());
        }

        View media = find(view, binder.mediaContentViewGroupId);
        if (media instanceof ViewGroup) {
            View content = nativeAd.getMediaView();
            if (content == null && nativeAd.getMainImage() != null) {
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageDrawable(nativeAd.getMainImage().getDrawable());
                content = image;
            }
            ((ViewGroup) media).removeAllViews();
            if (content != null) {
                if (content.getParent() instanceof ViewGroup) {
                    ((ViewGroup) content.getParent()).removeView(content);
                }
                ((ViewGroup) media).addView(content, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        View stars = find(view, binder.starRatingContentViewGroupId);
        if (stars instanceof ViewGroup && nativeAd.getStarRating() != null) {
            ((ViewGroup) stars).removeAllViews();
            ((ViewGroup) stars).addView(label(context, "\u2605 " + nativeAd.getStarRating()));
        }

        View options = find(view, binder.optionsContentViewGroupId);
        // This stub puts a plain "i" label here, while the real SDK places the serving network's
        // privacy or ad choices view in this container.
        if (options instanceof ViewGroup) {
            ((ViewGroup) options).removeAllViews();
            ((ViewGroup) options).addView(label(context, "i"));
        }

        View callToAction = find(view, binder.callToActionButtonId);
        if (callToAction != null) {
            callToAction.setOnClickListener(v -> {
                if (listener != null && !destroyedAds.contains(ad)) listener.onNativeAdClicked(ad);
            });
        }

        MaxStandIn.post(() -> {
            if (revenueListener != null && !destroyedAds.contains(ad)) revenueListener.onAdRevenuePaid(ad);
        });
        return true;
    }

    public void destroy(MaxAd ad) {
        if (ad != null) destroyedAds.add(ad);
    }

    private static View find(View root, int id) {
        return id == View.NO_ID ? null : root.findViewById(id);
    }

    private static void setText(View root, int id, String text) {
        View view = find(root, id);
        if (view instanceof TextView) ((TextView) view).setText(text);
    }

    private static TextView label(Context context, String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        return label;
    }
}
