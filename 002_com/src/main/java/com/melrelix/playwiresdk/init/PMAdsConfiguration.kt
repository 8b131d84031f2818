package com.melrelix.playwiresdk.init

import android.app.Activity

/**
 * PMAdsConfiguration allows configuring and passing activity for network-related initialization.
 */
class PMAdsConfiguration {
    /**
     * Stays null until with() is called. It holds a strong reference to the activity for as long
     * as this object lives.
     */
    private var activity: Activity? = null

    /**
     * Returns again this instance of [PMAdsConfiguration] and sets the activity for this object.
     * 
     * @param activity The activity context required for ad network initialization.
     * @return This instance of [PMAdsConfiguration].
     */
    fun with(activity: Activity): PMAdsConfiguration {
        // A later call replaces the earlier activity.
        this.activity = activity
        return this
    }

    /**
     * Gets the activity associated with this configuration.
     * 
     * @return The configured activity object, or null if not set.
     */
    fun getActivity() = this.activity
}
