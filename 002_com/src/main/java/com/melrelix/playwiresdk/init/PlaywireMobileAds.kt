package com.melrelix.playwiresdk.init

import android.content.Context
import com.melrelix.playwiresdk.config.PMConfig
import com.melrelix.playwiresdk.config.PMConfigLoader
import com.melrelix.playwiresdk.config.PMConfigLoaderInterface
import com.melrelix.playwiresdk.config.PMMetadata
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.info
import com.melrelix.playwiresdk.logger.warning
import com.melrelix.playwiresdk.networks.PMNetworkAdapter

object PlaywireMobileAds {

    // MARK: Internal properties
    internal var networkAdapters: MutableMap<String, PMNetworkAdapter> = mutableMapOf()

    internal var config: PMConfig? = null
        private set

    internal var configuration: PMAdsConfiguration? = null

    internal var testingConfigLoaderProvider: ((Context, PMMetadata) -> PMConfigLoader)? = null

    internal var isInitialized = false

    // MARK: Private properties
    private var loader: PMConfigLoaderInterface? = null


// MARK: Public initialization methods
    /**
     * Initialize the SDK
     * @param context The context used to create the configuration loader
     * @param publisher The publisher identifier
     * @param app The app identifier, optionally followed by ":" and the config version
     * @param configuration Additional configuration options
     * @param onComplete Called when initialization is complete with success status
     *
     * Usage example:
     * ```
     * PlaywireMobileAds.initialize(
     *     context = context,
     *     publisher = "12345",
     *     app = "5464:config",
     *     configuration = PMAdsConfiguration(),
     * ) { success ->
     *     if (success) {
     *         println("SDK initialized successfully")
     *     } else {
     *         println("SDK initialization failed")
     *     }
     * }
     * ```
     */
    fun initialize(
        context: Context,
        publisher: String,
        app: String,
        configuration: PMAdsConfiguration = PMAdsConfiguration(),
        onComplete: (Boolean) -> Unit
    ) {
        // Splitting on ':' gives "5464:config" -> appId "5464", version "config". With no colon,
        // version falls back to "config". Segments after the second are ignored.
        val appIdVersion = app.split(":")
        // split always returns at least one element, so this fallback is never reached.
        val appId = try { appIdVersion[0] } catch (e: IndexOutOfBoundsException) { "" }
        val version = try { appIdVersion[1] } catch (e: IndexOutOfBoundsException) { "config" }
        val metadata = PMMetadata(
            context = context,
            publisher = publisher,
            application = appId,
            version = version,
        )
        initialize(context, metadata, onComplete)
    }

// MARK: Private initialization methods

    /**
     * Initialize with metadata
     * @param metadata The metadata containing configuration details
     * @param onComplete Called when initialization is complete with success status
     */
    internal fun initialize(
        context: Context,
        metadata: PMMetadata,
        onComplete: (Boolean) -> Unit
    ) {
        if (isInitialized) {
            LoggerImpl.shared.warning(
                event = "SDKInitializationUserMultiple",
                message = "Attempt to load PlaywireMobileAds multiple times"
            )
            onComplete(false)
            return
        }

        // Set before the config loads, so a second call fails while this one is still loading or
        // has succeeded. A failed load clears the flag, so the app can retry.
        isInitialized = true

        // Create proper configuration loader with context
        val provider = testingConfigLoaderProvider ?: { ctx, md -> PMConfigLoader.create(ctx, md) }
        // A test provider, when set, replaces the default loader.
        loader = provider(context, metadata)

        // Load configuration
        loader?.loadConfig { pmConfig ->
            if (pmConfig == null) {
                // A missing config leaves config null and reports failure.
                isInitialized = false
                onComplete(false)
                return@loadConfig
            }

            config = pmConfig

            // Initialize SDK with the loaded configuration
            val initializer = PMSDKInitializer()
            initializer.initialize(context, pmConfig) { adapters ->
                // Calculate network initialization data
                val networkInitializationData = hashMapOf<String, Boolean?>()

                adapters.forEach { adapterWithNetworkName ->
                    val networkName = adapterWithNetworkName.networkName
                    val adapter = adapterWithNetworkName.adapter
                    if (adapter != null) {
                        // Only non-null adapters are kept for later lookup by network name.
                        networkAdapters[networkName] = adapter
                    }
                    // Networks with no adapter are still logged, as not initialized.
                    networkInitializationData[networkName] = adapter?.isInitialized ?: false
                }

                // Info "NetworkInitialization" with data
                LoggerImpl.shared.info(
                    event = "NetworkInitialization",
                    data = networkInitializationData
                )

                // Reports success once the config has loaded, even if some networks failed to
                // initialize.
                onComplete(true)
            }
        }
    }
}
