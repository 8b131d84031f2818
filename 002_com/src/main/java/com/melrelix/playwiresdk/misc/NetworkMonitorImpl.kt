/*
 * Turns default-network callbacks into a cold flow: onAvailable sends true and onLost sends false.
 * Each collector registers its own callback when collection starts and unregisters it when
 * collection ends, so collectors do not affect one another.
 */
package com.melrelix.playwiresdk.misc

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.melrelix.playwiresdk.PlaywireSDK
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Follows the default network. Without a context or ConnectivityManager, or when the callback
 * cannot be registered (e.g. no ACCESS_NETWORK_STATE permission), the flow ends without updates.
 */
internal class NetworkMonitorImpl(
    private val context: Context? = PlaywireSDK.app
) : NetworkMonitor {
    override val statusUpdates: Flow<Boolean> = callbackFlow {
        val connectivityManager = context?.getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                trySend(false)
            }
        }
        val registered = try {
            // registerDefaultNetworkCallback returns Unit, so the null check only shows whether a
            // manager existed. A thrown exception counts as not registered.
            connectivityManager?.registerDefaultNetworkCallback(callback) != null
        } catch (_: Exception) {
            false
        }
        if (!registered) {
            // close() is required here, because callbackFlow fails when its block ends without
            // awaitClose while the channel is still open.
            close()
            return@callbackFlow
        }
        awaitClose { connectivityManager?.unregisterNetworkCallback(callback) }
    }
}
