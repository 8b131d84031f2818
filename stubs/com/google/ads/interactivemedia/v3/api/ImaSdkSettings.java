// Stand-in for IMA's ImaSdkSettings (the real SDK can't be had here): passed to createAdsLoader;
// the code sets nothing on it.
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
    ImaSdkSettings() {
    }
}
