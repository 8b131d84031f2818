/*
 * Supplies a fresh RequestKey for each request that needs one.
 */
package com.melrelix.playwiresdk.analytics

interface RequestKeyProvider {
    fun newRequestKey(): RequestKey
}
