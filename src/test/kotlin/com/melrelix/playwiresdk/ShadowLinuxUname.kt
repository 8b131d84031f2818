package com.melrelix.playwiresdk

import android.system.StructUtsname
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * Stand-in for the uname system call (android.system.Os.uname), which Robolectric leaves
 * unanswered (null): it describes the JVM's host, as a device describes its kernel. The security
 * part reads it once for its Environment. Registered in robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
class ShadowLinuxUname : ShadowLinux() {
    @Implementation
    fun uname(): StructUtsname = StructUtsname(
        System.getProperty("os.name"), "localhost", System.getProperty("os.version"), "", System.getProperty("os.arch")
    )
}
