package com.melrelix.playwiresdk

/**
 * Class representing a subscription. To unsubscribe call cancel()
 */
data class PWListenerToken(val cancelationClosure: () -> Unit) {
    /**
     * Runs the closure on every call. Repeated calls are not deduplicated here.
     */
    fun cancel() {
        cancelationClosure()
    }
}
