// Stand-in for Amazon APS's DTBAdUtil (the real SDK can't be had here): turns a bid into a Google
// Ad Manager request builder carrying the bid's key-values (amzn_b, amzn_h, amznslots) as custom
// targeting.
package com.amazon.device.ads;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;

import java.util.Map;

public final class DTBAdUtil {
    private DTBAdUtil() {
    }

    public static AdManagerAdRequest.Builder createAdManagerAdRequestBuilder(DTBAdResponse response) {
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        if (response == null) return builder;
        for (Map.Entry<String, String> keyValue : response.keyValues().entrySet()) {
            builder.addCustomTargeting(keyValue.getKey(), keyValue.getValue());
        }
        return builder;
    }
}
