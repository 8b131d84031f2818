package com.melrelix.playwiresdk.security

import android.view.View

/**
 * Data class representing an ad blocker target.
 *
 * @property placementId The placement ID associated with the target.
 * @property view The view to be monitored.
 */
data class AdBlockerTarget(
    val placementId: String,
    val view: View
)
