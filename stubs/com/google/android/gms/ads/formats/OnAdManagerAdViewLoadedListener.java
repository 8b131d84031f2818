// Stand-in for Google Mobile Ads' OnAdManagerAdViewLoadedListener (the real SDK can't be had here):
// receives the banner that an AdLoader loaded.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.admanager.AdManagerAdView;

public interface OnAdManagerAdViewLoadedListener {
    void onAdManagerAdViewLoaded(AdManagerAdView adView);
}
