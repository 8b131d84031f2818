// Stand-in for IMA's AdPodInfo (the real SDK can't be had here): where an ad sits in its ad break;
// handed to VideoAdPlayer.loadAd, and the code reads nothing from it.
package com.google.ads.interactivemedia.v3.api;

public interface AdPodInfo {
}
