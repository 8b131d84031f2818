// Stand-in for Google Mobile Ads' AdLoader (the real SDK can't be had here): loads a placeholder
// native ad when one is asked for, otherwise a placeholder AdManagerAdView.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.internal.Placeholder;
import com.google.android.gms.ads.internal.PlaceholderNativeAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public final class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    /**
     * Fills a native ad if a native listener is registered, else a banner if a banner listener is;
     * then reports onAdLoaded, onAdImpression and the paid event, each on the main looper (a native
     * ad's impression and paid event once it is registered with its view).
     */
    public void loadAd(AdRequest request) {
        Placeholder.post(() -> {
            AdListener adListener = builder.adListener;
            if (Placeholder.isInvalid(builder.adUnitId)) {
                if (adListener != null) adListener.onAdFailedToLoad(Placeholder.invalidRequest());
                return;
            }
            if (builder.nativeAdListener != null) {
                // Its impression comes once the app registers it with its NativeAdView, as GMA's does.
                PlaceholderNativeAd ad = new PlaceholderNativeAd(builder.adUnitId, request, adListener);
                builder.nativeAdListener.onNativeAdLoaded(ad);
                if (adListener != null) adListener.onAdLoaded();
            } else if (builder.adViewListener != null) {
                AdManagerAdView view = new AdManagerAdView(builder.context);
                view.setAdUnitId(builder.adUnitId);
                view.setAdSizes(builder.adSizes);
                view.setAdListener(adListener);
                ((BaseAdView) view).fill(request);
                builder.adViewListener.onAdManagerAdViewLoaded(view);
                if (adListener != null) adListener.onAdLoaded();
                ((BaseAdView) view).reportImpression();
            }
        });
    }

    public static final class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private OnAdManagerAdViewLoadedListener adViewListener;
        private AdSize[] adSizes = new AdSize[0];
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener listener, AdSize... adSizes) {
            adViewListener = listener;
            this.adSizes = adSizes.clone();
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /** Accepted; the placeholder native ad has no video to start muted or not. */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
