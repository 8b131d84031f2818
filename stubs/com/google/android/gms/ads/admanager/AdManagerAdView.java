// Stand-in for Google Mobile Ads' AdManagerAdView (the real SDK can't be had here): a BaseAdView with
// a list of accepted sizes; the placeholder fills the first one.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;

public final class AdManagerAdView extends BaseAdView {
    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        setAdSizeInternal(adSizes.length > 0 ? adSizes[0] : null);
    }
}
