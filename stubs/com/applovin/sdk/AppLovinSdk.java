// Stand-in for AppLovin MAX's AppLovinSdk (the real SDK can't be had here): one instance per app,
// its settings, and initialize(), which reports completion asynchronously on the main thread.
// getInstance(context) also lets the stand-in ads know the app and its foreground activity.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxStandIn;

public final class AppLovinSdk {

    /** Reports that initialization finished (lambda-friendly). */
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final Context application;

    private AppLovinSdk(Context application) {
        this.application = application;
    }

    /** One instance per running application (one per test under Robolectric). */
    public static synchronized AppLovinSdk getInstance(Context context) {
        MaxStandIn.attach(context);
        Context application = context == null ? null : context.getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new AppLovinSdk(application);
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration,
                           SdkInitializationListener listener) {
        AppLovinSdkConfiguration result = new AppLovinSdkConfiguration();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onSdkInitialized(result);
            }
        });
    }
}
