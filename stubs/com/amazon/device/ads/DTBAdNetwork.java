// Stand-in for Amazon APS's DTBAdNetwork (the real SDK can't be had here): the ad servers a bid is
// requested for.
package com.amazon.device.ads;

public enum DTBAdNetwork {
    GOOGLE_AD_MANAGER,
    MAX
}
