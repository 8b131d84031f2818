// Stand-in for Amazon APS's MRAIDPolicy (the real SDK can't be had here): only the value the code
// passes to AdRegistration.setMRAIDPolicy.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
