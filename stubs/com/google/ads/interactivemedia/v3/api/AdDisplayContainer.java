// Stand-in for IMA's AdDisplayContainer (the real SDK can't be had here): the view the ad plays in
// and the app's VideoAdPlayer that plays it.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {
    final ViewGroup adContainer;
    final VideoAdPlayer player;

    AdDisplayContainer(ViewGroup adContainer, VideoAdPlayer player) {
        this.adContainer = adContainer;
        this.player = player;
    }
}
