// Stand-in for Google Mobile Ads' AdapterResponseInfo (the real SDK can't be had here): the name of
// the ad source that filled.
package com.google.android.gms.ads;

public final class AdapterResponseInfo {
    private final String adSourceName;

    public AdapterResponseInfo(String adSourceName) {
        this.adSourceName = adSourceName;
    }

    public String getAdSourceName() {
        return adSourceName;
    }

    @Override
    public String toString() {
        return adSourceName;
    }
}
