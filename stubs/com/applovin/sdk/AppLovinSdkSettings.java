// Stand-in for AppLovin MAX's AppLovinSdkSettings (the real SDK can't be had here): keeps the
// "start video ads muted" flag.
package com.applovin.sdk;

public final class AppLovinSdkSettings {
    private boolean muted;

    AppLovinSdkSettings() {
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
