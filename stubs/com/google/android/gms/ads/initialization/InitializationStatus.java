// Stand-in for Google Mobile Ads' InitializationStatus (the real SDK can't be had here): handed to the
// initialization listener; it only describes itself.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
    private final String description;

    public InitializationStatus(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
