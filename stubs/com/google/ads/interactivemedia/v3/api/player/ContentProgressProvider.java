// Stand-in for IMA's ContentProgressProvider (the real SDK can't be had here): tells the SDK how
// far the content video has played (lambda-friendly).
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
