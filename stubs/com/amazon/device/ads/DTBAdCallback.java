// Stand-in for Amazon APS's DTBAdCallback (the real SDK can't be had here): the result of a bid
// request, called on the main thread.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onSuccess(DTBAdResponse response);

    void onFailure(AdError error);
}
