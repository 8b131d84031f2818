// Not part of Google Mobile Ads' API: helpers shared by the stand-ins (the real SDK can't be had
// here) to post callbacks on the main looper and build placeholder ads from a request.
package com.google.android.gms.ads.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

import java.util.TreeSet;

public final class Placeholder {
    public static final String AD_SOURCE_NAME = "Google Ad Manager";
    public static final String DOMAIN = "com.google.android.gms.ads";
    /** What one placeholder impression earns: 0.01 USD. */
    public static final long VALUE_MICROS = 10_000L;

    /** Set by MobileAds.setAppMuted; shown on the full-screen placeholders. */
    public static volatile boolean appMuted;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Placeholder() {}

    public static void post(Runnable callback) {
        MAIN.post(callback);
    }

    /** The one failure: a blank ad unit id makes the request invalid. */
    public static boolean isInvalid(String adUnitId) {
        return adUnitId == null || adUnitId.trim().isEmpty();
    }

    public static LoadAdError invalidRequest() {
        return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: the ad unit ID is empty.", DOMAIN);
    }

    public static ResponseInfo responseInfo() {
        return new ResponseInfo(new AdapterResponseInfo(AD_SOURCE_NAME));
    }

    public static AdValue paidValue() {
        return new AdValue(VALUE_MICROS, "USD");
    }

    /** "key=value, ..." of the request's custom targeting, sorted by key. */
    public static String targeting(AdRequest request) {
        if (request == null) return "no targeting";
        Bundle targeting = request.getCustomTargeting();
        StringBuilder text = new StringBuilder();
        for (String key : new TreeSet<>(targeting.keySet())) {
            if (text.length() > 0) text.append(", ");
            text.append(key).append('=').append(targeting.getString(key));
        }
        return text.length() > 0 ? text.toString() : "no targeting";
    }

    public static String describe(String kind, String adUnitId, AdRequest request) {
        return "Test " + kind + " ad\n" + adUnitId + "\n" + targeting(request);
    }

    /**
     * A banner placeholder: a creative page in a WebView, as GMA renders banners, showing the text
     * in white on a solid colour, sized to the ad size in dp.
     */
    public static WebView bannerView(Context context, String text, AdSize size) {
        WebView view = new WebView(context);
        view.setBackgroundColor(0xFF1A73E8);
        view.loadDataWithBaseURL(null, "<html><body style=\"margin:0;background:#1A73E8;color:#FFFFFF;"
                + "font:10px sans-serif;text-align:center;white-space:pre-line\">" + TextUtils.htmlEncode(text)
                + "</body></html>", "text/html", "utf-8", null);
        int width = size != null ? dp(context, size.getWidth()) : ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = size != null ? dp(context, size.getHeight()) : ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        return view;
    }

    public static int dp(Context context, int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
