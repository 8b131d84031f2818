// Not a class of the real AppLovin MAX SDK: the shared workings of the MAX stand-ins (the real SDK
// can't be had here). It knows the app and its foreground activity (as the real SDK tracks them
// after AppLovinSdk.getInstance), posts callbacks on the main looper, makes the placeholder ads,
// errors and rewards, and runs the full-screen placeholder ad (a plain full-screen window with a
// Close button) for MaxInterstitialAd, MaxRewardedAd and MaxAppOpenAd.
package com.applovin.mediation;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdkUtils;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MaxStandIn {
    /** Revenue (USD) that a placeholder banner, MREC or native ad reports per impression. */
    public static final double VIEW_AD_REVENUE = 0.0015;
    /** Revenue (USD) that a placeholder full-screen ad reports per impression. */
    public static final double FULL_SCREEN_AD_REVENUE = 0.015;
    /** The network name that placeholder ads report (MAX's own network). */
    public static final String NETWORK_NAME = "AppLovin";

    // MAX error codes used by the stand-ins.
    public static final int ERROR_INVALID_AD_UNIT_ID = -5603;
    public static final int ERROR_NO_ACTIVITY = -5601;
    public static final int ERROR_FULLSCREEN_AD_ALREADY_SHOWING = -23;
    public static final int ERROR_FULLSCREEN_AD_NOT_READY = -24;

    private static Context attachedContext;
    private static Application trackedApplication;
    private static WeakReference<Activity> topActivity = new WeakReference<>(null);
    private static WeakReference<Dialog> showingWindow = new WeakReference<>(null);

    private MaxStandIn() {
    }

    /** Called by AppLovinSdk.getInstance(context). */
    public static synchronized void attach(Context context) {
        if (context == null) return;
        attachedContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        track(attachedContext);
        if (context instanceof Activity) {
            topActivity = new WeakReference<>((Activity) context);
        }
    }

    /** The app's context: the running application, else the one given to AppLovinSdk. */
    public static synchronized Context context() {
        Application application = ActivityThread.currentApplication();
        if (application != null) {
            track(application);
            return application;
        }
        return attachedContext;
    }

    /** The activity most recently resumed, while it is alive; else null. */
    public static synchronized Activity topActivity() {
        context();
        Activity activity = topActivity.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return null;
        return activity;
    }

    private static void track(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (!(app instanceof Application) || app == trackedApplication) return;
        trackedApplication = (Application) app;
        topActivity = new WeakReference<>(null);
        trackedApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) {
                synchronized (MaxStandIn.class) {
                    topActivity = new WeakReference<>(activity);
                }
            }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) {
                synchronized (MaxStandIn.class) {
                    if (topActivity.get() == activity) topActivity = new WeakReference<>(null);
                }
            }
        });
    }

    /** True while a placeholder full-screen window is open over a live activity of this app. */
    private static boolean anotherFullScreenAdShowing() {
        Dialog open = showingWindow.get();
        if (open == null || !open.isShowing()) return false;
        Activity owner = open.getOwnerActivity();
        return owner != null && !owner.isFinishing() && !owner.isDestroyed()
                && owner.getApplication() == ActivityThread.currentApplication();
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** What a placeholder ad shows: its kind, ad unit id and the local extra parameters it was given. */
    public static String describe(String kind, String adUnitId, Map<String, Object> localExtras) {
        StringBuilder text = new StringBuilder("AppLovin MAX test ad\n")
                .append(kind).append('\n')
                .append("ad unit: ").append(adUnitId);
        for (Map.Entry<String, Object> extra : localExtras.entrySet()) {
            text.append("\nlocal extra ").append(extra.getKey()).append(" = ").append(extra.getValue());
        }
        return text.toString();
    }

    public static MaxAd ad(String adUnitId, AppLovinSdkUtils.Size size, double revenue, MaxNativeAd nativeAd) {
        return new PlaceholderAd(adUnitId, size, revenue, nativeAd);
    }

    public static MaxError error(int code, String message) {
        return new PlaceholderError(code, message);
    }

    public static MaxError invalidAdUnitId(String adUnitId) {
        return error(ERROR_INVALID_AD_UNIT_ID, "Invalid ad unit id '" + adUnitId + "'");
    }

    private static final class PlaceholderAd implements MaxAd {
        private final String adUnitId;
        private final AppLovinSdkUtils.Size size;
        private final double revenue;
        private final MaxNativeAd nativeAd;

        PlaceholderAd(String adUnitId, AppLovinSdkUtils.Size size, double revenue, MaxNativeAd nativeAd) {
            this.adUnitId = adUnitId;
            this.size = size;
            this.revenue = revenue;
            this.nativeAd = nativeAd;
        }

        @Override public double getRevenue() { return revenue; }
        /**
         * Every placeholder ad names the same network and reports a fixed revenue, whereas a MAX
         * ad names the network that filled it and the revenue that network paid.
         */
        @Override public String getNetworkName() { return NETWORK_NAME; }
        @Override public AppLovinSdkUtils.Size getSize() { return size; }
        @Override public MaxNativeAd getNativeAd() { return nativeAd; }

        @Override
        public String toString() {
            return "MaxAd{adUnitId=" + adUnitId + ", network=" + NETWORK_NAME + ", size=" + size
                    + ", revenue=" + revenue + "}";
        }
    }

    private static final class PlaceholderError implements MaxError {
        private final int code;
        private final String message;

        PlaceholderError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override public int getCode() { return code; }
        @Override public String getMessage() { return message; }
        /**
         * Fixed zero and empty values, whereas MAX fills these with the code and message of the
         * mediated network whose ad failed.
         */
        @Override public int getMediatedNetworkErrorCode() { return 0; }
        @Override public String getMediatedNetworkErrorMessage() { return ""; }

        @Override
        public String toString() {
            return "MaxError{code=" + code + ", message=" + message + "}";
        }
    }

    private static final class PlaceholderReward implements MaxReward {
        @Override public String getLabel() { return "reward"; }
        @Override public int getAmount() { return 1; }

        @Override
        public String toString() {
            return "MaxReward{label=reward, amount=1}";
        }
    }

    /**
     * One full-screen ad (interstitial, rewarded or app open): loadAd fills it with a placeholder,
     * showAd opens a full-screen window with the ad's text and a Close button, reports onAdDisplayed
     * and the revenue, and on Close reports the reward (rewarded ads) and onAdHidden. A shown ad must
     * be loaded again before it can be shown again.
     */
    public static final class FullScreenAd {
        private final String kind;
        private final String adUnitId;
        private final boolean rewarded;
        private final Map<String, Object> localExtras = new LinkedHashMap<>();
        private MaxAdListener listener;
        private MaxAdRevenueListener revenueListener;
        private MaxAd readyAd;
        private String readyText;
        private Dialog window;
        private boolean destroyed;

        public FullScreenAd(String kind, String adUnitId, boolean rewarded) {
            this.kind = kind;
            this.adUnitId = adUnitId;
            this.rewarded = rewarded;
        }

        public void setListener(MaxAdListener listener) {
            this.listener = listener;
        }

        public void setRevenueListener(MaxAdRevenueListener revenueListener) {
            this.revenueListener = revenueListener;
        }

        public void setLocalExtraParameter(String key, Object value) {
            localExtras.put(key, value);
        }

        public void loadAd() {
            if (isBlank(adUnitId)) {
                MaxError error = invalidAdUnitId(adUnitId);
                post(() -> {
                    if (!destroyed && listener != null) listener.onAdLoadFailed(adUnitId, error);
                });
                return;
            }
            // Any non-blank ad unit id loads without a request to a server, so no-fill and network
            // failures never happen here, unlike MAX, whose loads go to its servers and can fail.
            MaxAd ad = ad(adUnitId, new AppLovinSdkUtils.Size(0, 0), FULL_SCREEN_AD_REVENUE, null);
            String text = describe(kind, adUnitId, localExtras);
            post(() -> {
                if (destroyed) return;
                readyAd = ad;
                readyText = text;
                if (listener != null) listener.onAdLoaded(ad);
            });
        }

        /** activity: where to show; null means the app's foreground activity. */
        public void showAd(Activity activity) {
            post(() -> show(activity != null ? activity : topActivity()));
        }

        private void show(Activity activity) {
            if (destroyed) return;
            MaxAd ad = readyAd;
            if (ad == null) {
                failDisplay(ad(adUnitId, new AppLovinSdkUtils.Size(0, 0), 0, null),
                        error(ERROR_FULLSCREEN_AD_NOT_READY, "Ad is not ready to be shown"));
                return;
            }
            if (anotherFullScreenAdShowing()) {
                failDisplay(ad, error(ERROR_FULLSCREEN_AD_ALREADY_SHOWING, "Another full-screen ad is showing"));
                return;
            }
            if (activity == null) {
                failDisplay(ad, error(ERROR_NO_ACTIVITY, "No activity to show the ad in"));
                return;
            }
            readyAd = null;
            window = createWindow(activity, readyText, ad);
            showingWindow = new WeakReference<>(window);
            window.show();
            if (listener != null) listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        }

        private void failDisplay(MaxAd ad, MaxError error) {
            if (listener != null) listener.onAdDisplayFailed(ad, error);
        }

        private Dialog createWindow(Activity activity, String text, MaxAd ad) {
            // The ad is a Dialog over the given activity, so that activity is not paused or
            // stopped while it shows, unlike MAX, which opens full-screen ads in an activity of
            // its own.
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setOwnerActivity(activity);
            dialog.setCancelable(false);

            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);
            content.setBackgroundColor(Color.BLACK);

            TextView label = new TextView(activity);
            label.setText(text);
            label.setTextColor(Color.WHITE);
            label.setGravity(Gravity.CENTER);
            content.addView(label);

            Button close = new Button(activity);
            close.setText("Close");
            close.setOnClickListener(v -> dialog.dismiss());
            content.addView(close);

            dialog.setContentView(content);
            dialog.setOnDismissListener(d -> closed(ad));
            return dialog;
        }

        private void closed(MaxAd ad) {
            if (showingWindow.get() == window) showingWindow = new WeakReference<>(null);
            window = null;
            if (destroyed || listener == null) return;
            if (rewarded && listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, new PlaceholderReward());
            }
            listener.onAdHidden(ad);
        }

        public void destroy() {
            destroyed = true;
            readyAd = null;
            if (window != null) {
                Dialog open = window;
                post(open::dismiss);
            }
        }
    }
}
