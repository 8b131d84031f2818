package com.melrelix.playwiresdk.init

/**
 * Interface that provides the current initialization state.
 */
internal interface InitializationStateProviderInterface {

    val initializationState: InitializationState
}
