/*
 * Three CMP cases: None, AlreadyLaunched and GoogleUmp.
 */
package com.melrelix.playwiresdk

enum class PWCMPType {
    None,
    AlreadyLaunched,
    GoogleUmp
}
