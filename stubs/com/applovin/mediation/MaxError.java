// Stand-in for AppLovin MAX's MaxError (the real SDK can't be had here): the error handed to load
// and display failure callbacks.
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();

    int getMediatedNetworkErrorCode();

    String getMediatedNetworkErrorMessage();
}
