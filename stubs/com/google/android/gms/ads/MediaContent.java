// Stand-in for Google Mobile Ads' MediaContent (the real SDK can't be had here): the main media of a
// native ad, of which the code reads the aspect ratio.
package com.google.android.gms.ads;

public interface MediaContent {
    float getAspectRatio();
}
