// Stand-in for Google Mobile Ads' ResponseInfo (the real SDK can't be had here): tells which ad source
// filled a load.
package com.google.android.gms.ads;

public final class ResponseInfo {
    private final AdapterResponseInfo loadedAdapterResponseInfo;

    public ResponseInfo(AdapterResponseInfo loadedAdapterResponseInfo) {
        this.loadedAdapterResponseInfo = loadedAdapterResponseInfo;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }

    @Override
    public String toString() {
        return "ResponseInfo{loaded=" + loadedAdapterResponseInfo + "}";
    }
}
