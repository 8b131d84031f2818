// Stand-in for IMA's AdsLoader (the real SDK can't be had here): requestAds GETs the request's ad
// tag URL off the main thread, takes the first <MediaFile> URL of the VAST response, and then, on
// the main thread, hands an AdsManager for that media file to the AdsLoadedListeners; a failed GET,
// or a response without a MediaFile, goes to the AdErrorListeners as an AdErrorEvent instead.
// VAST wrappers are not followed.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsLoader {
    private static final int TIMEOUT_MS = 10_000;

    private final AdDisplayContainer container;
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();

    AdsLoader(AdDisplayContainer container) {
        this.container = container;
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void requestAds(AdsRequest request) {
        String adTagUrl = request == null ? null : request.getAdTagUrl();
        new Thread(() -> {
            String mediaUrl = null;
            String failure;
            try {
                if (adTagUrl == null || adTagUrl.trim().isEmpty()) {
                    failure = "The ads request has no ad tag URL";
                } else {
                    mediaUrl = firstMediaFile(get(adTagUrl));
                    failure = mediaUrl == null ? "The VAST response from " + adTagUrl + " has no MediaFile" : null;
                }
            } catch (Exception e) {
                failure = "The ad request to " + adTagUrl + " failed: " + e;
            }
            String media = mediaUrl;
            String error = failure;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (error == null) {
                    AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(container, media));
                    for (AdsLoadedListener listener : loadedListeners) listener.onAdsManagerLoaded(event);
                } else {
                    AdErrorEvent event = new AdErrorEvent(error);
                    for (AdErrorEvent.AdErrorListener listener : errorListeners) listener.onAdError(event);
                }
            });
        }, "IMA stand-in ads request").start();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IllegalStateException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The text of the first MediaFile element of a VAST document, or null. */
    private static String firstMediaFile(String vast) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(vast));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "MediaFile".equals(parser.getName())) {
                String url = parser.nextText().trim();
                return url.isEmpty() ? null : url;
            }
        }
        return null;
    }

    /** Lambda-friendly. */
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}
