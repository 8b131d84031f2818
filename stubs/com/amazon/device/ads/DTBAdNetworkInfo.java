// Stand-in for Amazon APS's DTBAdNetworkInfo (the real SDK can't be had here): names the ad server
// of a DTBAdRequest.
package com.amazon.device.ads;

public class DTBAdNetworkInfo {
    final DTBAdNetwork network;

    public DTBAdNetworkInfo(DTBAdNetwork network) {
        this.network = network;
    }
}
