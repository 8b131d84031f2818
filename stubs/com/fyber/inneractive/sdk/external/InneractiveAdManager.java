// Stand-in for Fyber (DT Exchange) InneractiveAdManager (the real SDK can't be had here): keeps
// the app-wide "mute video ads" setting.
package com.fyber.inneractive.sdk.external;

public final class InneractiveAdManager {
    private static volatile boolean muteVideo;

    private InneractiveAdManager() {
    }

    public static void setMuteVideo(boolean mute) {
        muteVideo = mute;
    }

    public static boolean getMuteVideo() {
        return muteVideo;
    }
}
