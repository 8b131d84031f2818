// Stand-in for Amazon APS's DTBAdSize (the real SDK can't be had here): a slot to bid on, by size
// and slot UUID; DTBInterstitialAdSize is the full-screen slot.
package com.amazon.device.ads;

public class DTBAdSize {
    final int width;
    final int height;
    final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    boolean isInterstitial() {
        return false;
    }

    @Override
    public String toString() {
        return (isInterstitial() ? "interstitial" : width + "x" + height) + " " + slotUUID;
    }

    public static class DTBInterstitialAdSize extends DTBAdSize {
        public DTBInterstitialAdSize(String slotUUID) {
            super(0, 0, slotUUID);
        }

        @Override
        boolean isInterstitial() {
            return true;
        }
    }
}
