// Stand-in for IMA's AdsManager (the real SDK can't be had here): plays the loaded ad's media file
// on the app's VideoAdPlayer. init() hands it to the player (loadAd), start() plays it (playAd),
// pause()/resume() call pauseAd/playAd, destroy() stops it (stopAd). AdEventListeners hear LOADED,
// CONTENT_PAUSE_REQUESTED, STARTED, PAUSED, RESUMED, and when the player reports the end COMPLETED,
// CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED (a playback error ends the ad the same way, without
// COMPLETED). Events are posted on the main thread.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsManager {
    private final VideoAdPlayer player;
    private final AdMediaInfo media;
    private final AdPodInfo podInfo = new AdPodInfo() { };
    private final List<AdEvent.AdEventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean initialized;
    private boolean started;
    private boolean ended;
    private boolean destroyed;

    private final VideoAdPlayer.VideoAdPlayerCallback playerCallback = new VideoAdPlayer.VideoAdPlayerCallback() {
        @Override
        public void onAdProgress(AdMediaInfo adMediaInfo, VideoProgressUpdate progress) {
        }

        @Override
        public void onEnded(AdMediaInfo adMediaInfo) {
            end(true);
        }

        @Override
        public void onError(AdMediaInfo adMediaInfo) {
            end(false);
        }
    };

    AdsManager(AdDisplayContainer container, String mediaUrl) {
        this.player = container == null ? null : container.player;
        this.media = new AdMediaInfo(mediaUrl);
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        listeners.add(listener);
    }

    public void init() {
        if (initialized || destroyed) return;
        initialized = true;
        if (player != null) {
            player.addCallback(playerCallback);
            player.loadAd(media, podInfo);
        }
        report(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        if (destroyed || started) return;
        init();
        started = true;
        report(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        if (player != null) player.playAd(media);
        report(AdEvent.AdEventType.STARTED);
    }

    public void pause() {
        if (!started || ended || destroyed) return;
        if (player != null) player.pauseAd(media);
        report(AdEvent.AdEventType.PAUSED);
    }

    public void resume() {
        if (!started || ended || destroyed) return;
        if (player != null) player.playAd(media);
        report(AdEvent.AdEventType.RESUMED);
    }

    public void destroy() {
        if (destroyed) return;
        destroyed = true;
        if (initialized && player != null) {
            player.stopAd(media);
            player.removeCallback(playerCallback);
        }
    }

    private void end(boolean completed) {
        if (ended || destroyed) return;
        ended = true;
        if (completed) report(AdEvent.AdEventType.COMPLETED);
        report(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
        report(AdEvent.AdEventType.ALL_ADS_COMPLETED);
    }

    private void report(AdEvent.AdEventType type) {
        AdEvent event = new AdEvent(type);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            for (AdEvent.AdEventListener listener : listeners) listener.onAdEvent(event);
        });
    }
}
