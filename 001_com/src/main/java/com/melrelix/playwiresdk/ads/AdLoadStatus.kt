/*
 * Lists the internal load states an ad can be in, including terminal Destroyed.
 */
package com.melrelix.playwiresdk.ads

internal enum class AdLoadStatus {
    None,
    Prepared,
    Loading,
    Failed,
    Loaded,
    Destroyed
}
