// Stand-in for Amazon APS's DTBAdResponse (the real SDK can't be had here): a placeholder bid for
// the first requested slot: a bid id, the bid host and a slot string built from the slot's size.
// DTBAdUtil turns it into ad server key-values; toString shows it where the code logs or passes it on.
package com.amazon.device.ads;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class DTBAdResponse {
    static final String BID_HOST = "aax.amazon-adsystem.example";

    final DTBAdNetwork network;
    final DTBAdSize size;
    final String bidId;
    final String slot;

    DTBAdResponse(DTBAdNetwork network, DTBAdSize size) {
        this.network = network;
        this.size = size;
        this.bidId = UUID.randomUUID().toString();
        this.slot = size.isInterstitial() ? "minterstitialp1" : "m" + size.width + "x" + size.height + "p1";
    }

    /** The key-values that carry this bid to the ad server. */
    Map<String, String> keyValues() {
        Map<String, String> keyValues = new LinkedHashMap<>();
        keyValues.put("amzn_b", bidId);
        keyValues.put("amzn_h", BID_HOST);
        keyValues.put("amznslots", slot);
        return keyValues;
    }

    @Override
    public String toString() {
        return "DTBAdResponse{network=" + network + ", slot=" + size.slotUUID + ", size="
                + (size.isInterstitial() ? "interstitial" : size.width + "x" + size.height)
                + ", keyValues=" + keyValues() + "}";
    }
}
