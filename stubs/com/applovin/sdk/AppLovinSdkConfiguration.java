// Stand-in for AppLovin MAX's AppLovinSdkConfiguration (the real SDK can't be had here): the
// object handed to SdkInitializationListener; the code reads nothing from it.
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}
