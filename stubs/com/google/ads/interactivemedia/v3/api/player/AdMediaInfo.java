// Stand-in for IMA's AdMediaInfo (the real SDK can't be had here): the media file of an ad, handed
// to the app's VideoAdPlayer.
package com.google.ads.interactivemedia.v3.api.player;

public class AdMediaInfo {
    private final String url;

    public AdMediaInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "AdMediaInfo{" + url + "}";
    }
}
