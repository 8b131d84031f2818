/*
 * Gives callers a read-only view of the current InitializationState.
 */
package unnamed

interface InitializationStateProviderInterface {
    val initializationState: InitializationState
}
