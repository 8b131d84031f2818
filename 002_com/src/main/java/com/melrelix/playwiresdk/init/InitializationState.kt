package com.melrelix.playwiresdk.init

/**
 * Reported through InitializationStateProviderInterface. FAILED differs from IDLE, so callers can
 * tell a failed attempt from none.
 */
enum class InitializationState {
    IDLE,          // Initial state, never initialized
    INITIALIZING,  // In progress
    READY,         // Successfully initialized
    FAILED         // Initialization failed
}
