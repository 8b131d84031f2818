// Stand-in for Google Mobile Ads' AdRequest (the real SDK can't be had here): the request data
// (custom targeting, network extras by adapter class) and the load error codes.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;
    public static final int ERROR_CODE_APP_ID_MISMATCH = 8;
    public static final int ERROR_CODE_MEDIATION_NO_FILL = 9;
    public static final int ERROR_CODE_REQUEST_ID_MISMATCH = 10;
    public static final int ERROR_CODE_INVALID_AD_STRING = 11;

    private final Bundle customTargeting;
    private final Map<Class<?>, Bundle> networkExtras;

    protected AdRequest(Bundle customTargeting, Map<Class<?>, Bundle> networkExtras) {
        this.customTargeting = new Bundle(customTargeting);
        this.networkExtras = new HashMap<>(networkExtras);
    }

    /** Custom targeting as key to String value. */
    public Bundle getCustomTargeting() {
        return customTargeting;
    }

    /** The extras added for an adapter class, or null. */
    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }
}
