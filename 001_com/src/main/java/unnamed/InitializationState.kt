/*
 * Steps of initialization: not started, in progress, ready, or failed.
 */
package unnamed

enum class InitializationState {
    IDLE, INITIALIZING, READY, FAILED
}
