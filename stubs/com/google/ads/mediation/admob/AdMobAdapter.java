// Stand-in for Google Mobile Ads' AdMobAdapter (the real SDK can't be had here): only the class, the
// key under which AdMob network extras are added to a request.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
