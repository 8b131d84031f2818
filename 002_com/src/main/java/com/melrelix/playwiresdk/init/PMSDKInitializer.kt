/*
 * Creates and initializes an adapter for each network entry in the config on an IO coroutine, then
 * passes the name-adapter pairs to a callback on the main thread. initialize launches this work
 * and returns at once. initializeNetwork picks the adapter class from the network type and
 * suspends until that adapter reports that it is done.
 */
package com.melrelix.playwiresdk.init

import android.content.Context
import com.melrelix.playwiresdk.config.PMConfig
import com.melrelix.playwiresdk.config.PMConfigNetwork
import com.melrelix.playwiresdk.config.PMConfigNetworkType
import com.melrelix.playwiresdk.networks.PMNetworkAdapter
import com.melrelix.playwiresdk.networks.mock.PMMockNetworkAdapter
import com.melrelix.playwiresdk.networks.vast.PMVastGamNetworkAdapter
import com.melrelix.playwiresdk.networks.vast.PMVastNetworkAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

internal class PMSDKInitializer {

    // Coroutine scope for initialization
    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun initialize(
        context: Context,
        config: PMConfig,
        onInitialized: (List<NetworkNameWithAdapter>) -> Unit
    ) {
        ioScope.launch {
            // map works through the networks one at a time, so each adapter waits for the previous
            // one to finish. A null networks map gives an empty list, and the callback still runs.
            val networkResults = config.networks?.map { (name, networkConfig) ->
                val adapter = initializeNetwork(context, networkConfig)
                NetworkNameWithAdapter(name, adapter)
            } ?: emptyList()


            // Return to Main thread for callback
            withContext(Dispatchers.Main) {
                // The callback runs on Dispatchers.Main, so it can touch UI state directly.
                onInitialized(networkResults)
            }
        }
    }

    /**
     * Initializes a single network based on its configuration.
     */
    private suspend fun initializeNetwork(
        context: Context,
        networkConfig: PMConfigNetwork
    ): PMNetworkAdapter = suspendCancellableCoroutine { continuation ->
        
        val adapter: PMNetworkAdapter = when (networkConfig.type) {
                PMConfigNetworkType.Vast -> PMVastNetworkAdapter()
                PMConfigNetworkType.VastGam -> PMVastGamNetworkAdapter()
                PMConfigNetworkType.Mock -> PMMockNetworkAdapter()
        }
        
        // The coroutine resumes only when the adapter calls this lambda. If it never does,
        // onInitialized is never reached.
        adapter.initialize(context, networkConfig) {
            continuation.resume(adapter)
        }
    }

}
