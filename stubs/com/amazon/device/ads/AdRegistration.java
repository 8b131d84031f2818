// Stand-in for Amazon APS's AdRegistration (the real SDK can't be had here): getInstance(appKey,
// context) registers the app (bid requests fail until it has been called); the static settings
// are kept but change nothing in the placeholder bids. The registration belongs to the running
// application (one per process on a device; one per test under Robolectric).
package com.amazon.device.ads;

import android.app.ActivityThread;
import android.content.Context;

import java.util.Objects;

public final class AdRegistration {
    private static AdRegistration instance;

    private static String[] mraidSupportedVersions = new String[0];
    private static MRAIDPolicy mraidPolicy;
    private static boolean geoLocationEnabled;
    private static boolean testMode;
    private static boolean loggingEnabled;

    private final String appKey;
    private final Context application;

    private AdRegistration(String appKey, Context application) {
        this.appKey = appKey;
        this.application = application;
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        Context application = context == null ? null : context.getApplicationContext();
        if (instance == null || !Objects.equals(instance.appKey, appKey) || instance.application != application) {
            instance = new AdRegistration(appKey, application);
        }
        return instance;
    }

    /** The app key registered for the running application, or null while getInstance has not been called. */
    static synchronized String registeredAppKey() {
        if (instance == null) return null;
        Context current = ActivityThread.currentApplication();
        if (current != null && instance.application != null && instance.application != current) return null;
        return instance.appKey;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidSupportedVersions = versions == null ? new String[0] : versions.clone();
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    public static void useGeoLocation(boolean enabled) {
        geoLocationEnabled = enabled;
    }

    public static void enableTesting(boolean enabled) {
        testMode = enabled;
    }

    public static void enableLogging(boolean enabled) {
        loggingEnabled = enabled;
    }
}
