package com.melrelix.playwiresdk.init

/**
 * Possible errors during the SDK initialization phase.
 */
sealed class PWInitError(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /** The remote configuration file could not be loaded. */
    class ConfigLoadFailed : PWInitError("Playwire SDK failed to load the remote configuration file.")

    /** The configuration file was downloaded but could not be parsed. */
    class ConfigParseFailed : PWInitError("Playwire SDK downloaded the configuration, but the data was malformed.")

    /** The SDK has already been successfully initialized. */
    class InitDone : PWInitError("Playwire SDK is already initialized.")

    /** The SDK is currently in the middle of an initialization process. */
    class InitStarted : PWInitError("Playwire SDK is currently initializing.")

    /** The initialization failed, optionally because of an underlying error. */
    class InitFailed(val underlyingError: Throwable?) : PWInitError(
        "Playwire SDK initialization failed: ${underlyingError?.localizedMessage ?: "Unknown error"}",
        underlyingError
    )
}
