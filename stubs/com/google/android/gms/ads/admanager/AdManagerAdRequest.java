// Stand-in for Google Mobile Ads' AdManagerAdRequest (the real SDK can't be had here): an AdRequest
// built with custom targeting and network extras.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

import java.util.HashMap;
import java.util.Map;

public final class AdManagerAdRequest extends AdRequest {
    private AdManagerAdRequest(Builder builder) {
        super(builder.customTargeting, builder.networkExtras);
    }

    public static final class Builder {
        private final Bundle customTargeting = new Bundle();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            this.networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        /** A snapshot: later changes to this builder do not change the built request. */
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
