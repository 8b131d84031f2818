package com.melrelix.playwiresdk.security

/**
 * Interface for managing ad blocking functionality.
 */
interface AdBlocker {
    /**
     * The delegate to receive AdBlocker events.
     */
    var delegate: AdBlockerDelegate?

    /**
     * Starts the ad blocker with an optional target.
     *
     * @param target An optional [AdBlockerTarget] to monitor.
     */
    fun start(target: AdBlockerTarget? = null)

    /**
     * Refreshes the ad blocker state.
     */
    fun refresh()
}
