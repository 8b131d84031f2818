// Stand-in for Google Mobile Ads' MobileAds (the real SDK can't be had here): initialize reports
// ready on the main looper; the app-muted flag shows in the placeholder full-screen ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.webkit.WebView;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.internal.Placeholder;

public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Placeholder.post(() -> {
            if (listener != null) {
                listener.onInitializationComplete(
                        new InitializationStatus("{" + Placeholder.AD_SOURCE_NAME + ": READY}"));
            }
        });
    }

    public static void setAppMuted(boolean muted) {
        Placeholder.appMuted = muted;
    }

    /** The real SDK links the WebView to its ad measurement; there is nothing to link here. */
    public static void registerWebView(WebView webView) {
    }
}
