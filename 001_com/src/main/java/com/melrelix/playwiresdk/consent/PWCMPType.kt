/*
 * Enumerates three internal consent-platform kinds: none, already launched and Google UMP.
 */
package com.melrelix.playwiresdk.consent

internal enum class PWCMPType {
    None,
    AlreadyLaunched,
    GoogleUmp
}
