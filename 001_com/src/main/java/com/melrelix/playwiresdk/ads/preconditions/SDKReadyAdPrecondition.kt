/*
 * Ad precondition that passes only when the injected provider reports the READY initialization
 * state. Any other state fails with a one-entry error map. By default the provider is the
 * PlaywireSDK object, used through that interface.
 */
package com.melrelix.playwiresdk.ads.preconditions

import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.init.InitializationState
import com.melrelix.playwiresdk.init.InitializationStateProviderInterface

internal class SDKReadyAdPrecondition(
    private val initStateProvider: InitializationStateProviderInterface = PlaywireSDK.asInitializationStateProviderInterface
): AdPrecondition<Unit> {

    override fun check(params: Unit): AdPreconditionResult {
        return if (initStateProvider.initializationState == InitializationState.READY) {
            AdPreconditionResult.Satisfied
        } else {
            AdPreconditionResult.Failure(mapOf(
                "error" to "SDK is not initialized or ready"
            ))
        }
    }
}
