package com.lorvemex.android.sdk

import android.net.http.HttpResponseCache
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.URL
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture

@LorvemexAPI
public class Lorvemex internal constructor(public val settings: Settings) {

    public var scanningScript: ScanningScript? = null

    public var observer: ScanResultObserver? = null

    public val slotMatching: SlotMatching.Registry = SlotMatching.Registry()

    /**
     * LinkedHashSet drops duplicates and keeps insertion order for iteration.
     */
    public val pendingViews: LinkedHashSet<Any> = LinkedHashSet()
    public val registeredSlots: LinkedHashSet<Any> = LinkedHashSet()

    /**
     * Work posted through this handler runs on the main thread.
     */
    public val mainHandler: Handler = Handler(Looper.getMainLooper())

    public var refreshTask: ScheduledFuture<*>? = null

    public var installation: WebViewHolder? = null

    public sealed class Target {
        public object NoPlacement : Target()
        public class Named(public val placementId: String) : Target()
        public object AnyPlacement : Target()
    }

    @LorvemexAPI
    public companion object {
        /**
         * A single thread runs submitted tasks one at a time, in submission order.
         */
        public val executor: ExecutorService = Executors.newSingleThreadExecutor()

        public fun handleGetConfigResult(
            function: (Result<*, *>, Config) -> Unit,
            newInstance: Lorvemex,
            initialConfigWithConfigForAllWebViews: Config.Bundle,
            environment: Environment,
            getConfigResult: Result<*, *>
        ) {
            val initialConfig = initialConfigWithConfigForAllWebViews.config()
            val completion: (Result<*, *>) -> Unit = { completeWithResult(function, it) }
            val failure: Pair<Error, Config>? = try {
                val result: Result<*, *> = when (getConfigResult) {
                    is Result.Success -> {
                        val value = getConfigResult.value as Config.Bundle
                        val config = value.config()
                        val runtimeResult = Runtime.validate(
                            config.runtimeCheckSdk(),
                            config.runtimeCheckDevice(),
                            config.runtimeCheckApp(),
                            config.runtimeCheckWebView(),
                            config.runtimeCheckOs()
                        )
                        if (runtimeResult is Result.Success) {
                            // Installs the HTTP response cache when the config asks for it.
                            val cacheError: Error? = try {
                                if (config.httpCacheEnabled()) {
                                    // An already installed cache is kept as it is and never
                                    // replaced, so its size may differ from the one set below.
                                    if (HttpResponseCache.getInstalled() == null) {
                                        val context = AppContext.get()
                                        if (context == null) {
                                            Error.HTTPCacheApplicationContextMissing
                                        } else {
                                            val cacheDir = context.cacheDir
                                            if (cacheDir == null) {
                                                Error.HTTPCacheDirectoryCannotBeFoundInApplicationContext
                                            } else {
                                                // Installs a cache of 1572864 bytes, which is 1.5
                                                // MiB (1536 × 1024).
                                                HttpResponseCache.install(cacheDir, 1572864L)
                                                null
                                            }
                                        }
                                    } else {
                                        null
                                    }
                                } else {
                                    null
                                }
                            } catch (e: Throwable) {
                                val unexpected = Error.Unexpected.from(e)
                                try {
                                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                                } catch (ignored: Throwable) {
                                }
                                unexpected
                            }
                            // A cache error is only logged and reported. It does not stop the
                            // config from being applied below.
                            if (cacheError != null) {
                                try {
                                    Log.e("LorvemexSDK", "Error: <${cacheError.localizedMessage ?: "No description"}>")
                                    val werror = Werror.create(cacheError, config, Lorvemex.randomSeed())
                                    if (werror != null) {
                                        sendErrorReport(werror, config)
                                    }
                                } catch (ignored: Throwable) {
                                }
                            }
                            // This runs only when runtime validation passed. The success
                            // completion is delivered through ConfigAppliedCompletion, not through
                            // the failure path at the end.
                            newInstance.applyConfig(
                                value,
                                initialConfigWithConfigForAllWebViews,
                                true,
                                false,
                                ConfigAppliedCompletion(config, completion, environment, newInstance)
                            )
                        }
                        // A failed runtime check flows on as the result, so it reaches completion
                        // as a failure.
                        runtimeResult
                    }
                    is Result.Failure -> Result.Failure(getConfigResult.error)
                }
                when (result) {
                    is Result.Success -> null
                    is Result.Failure -> Pair(result.error as Error, initialConfigWithConfigForAllWebViews.config())
                }
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.from(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                // An exception anywhere above, including in applyConfig, is reported the same way,
                // with the initial config.
                Pair(unexpected, initialConfig)
            }
            // Completion is called here only on failure. Success is completed by the
            // applied-config callback.
            if (failure != null) {
                completion(Result.Failure(failure))
            }
        }

        public fun forwardGetConfigResult(
            function: (Lorvemex, Config.Bundle, Environment, Result<*, *>) -> Unit,
            lorvemex: Lorvemex,
            bundle: Config.Bundle,
            environment: Environment,
            getConfigResult: Result<*, *>
        ) {
            function(lorvemex, bundle, environment, getConfigResult)
        }

        public fun forwardResult(
            function: (Result<*, *>, Config) -> Unit,
            config: Config,
            result: Result<*, *>
        ) {
            function(result, config)
        }

        public fun onConfigDownloaded(
            config: Config,
            function: (Result<*, *>) -> Unit,
            random: Double?,
            url: URL,
            downloadResult: Result<*, *>
        ) {
            val result: Result<*, *> = try {
                when (downloadResult) {
                    is Result.Success -> {
                        val bytes = downloadResult.value as ByteArray
                        when (val decoded = Codec.decode(
                            bytes,
                            DeserializerAdapter(RemoteConfig.deserializer),
                            DecoderFactory(Codec)
                        )) {
                            is Result.Success -> {
                                val remoteConfig = decoded.value as RemoteConfig
                                // A caller-supplied sampling value takes precedence. When it is
                                // null, a fresh random value is drawn for each download.
                                val samplingValue = random ?: Lorvemex.randomSamplingValue()
                                // Resolution uses the current environment. Its failure is wrapped
                                // with the URL, like decode and download failures.
                                when (val resolved = remoteConfig.resolve(samplingValue, Environment.current())) {
                                    is Result.Success -> Result.Success(resolved.value)
                                    is Result.Failure -> Result.Failure(
                                        Error.ConfigCDNRetrieval.from(url.toString(), resolved.error as Error)
                                    )
                                }
                            }
                            is Result.Failure -> Result.Failure(
                                Error.ConfigCDNRetrieval.from(url.toString(), decoded.error as Error)
                            )
                        }
                    }
                    is Result.Failure -> Result.Failure(
                        Error.ConfigCDNRetrieval.from(url.toString(), downloadResult.error as Error)
                    )
                }
            } catch (e: Throwable) {
                // A thrown exception is turned into a failed result, so function below still runs.
                val unexpected = Error.Unexpected.from(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                Result.Failure(unexpected)
            }
            // Reporting is wrapped so that a failing log or report can never prevent function from
            // being called.
            try {
                if (result is Result.Failure) {
                    val error = result.error as Error
                    Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                    val werror = Werror.create(error, config, Lorvemex.randomSeed())
                    if (werror != null) {
                        sendErrorReport(werror, config)
                    }
                }
            } catch (ignored: Throwable) {
            }
            // function is called exactly once, with either the resolved config or the wrapped
            // error.
            function(result)
        }

        public fun onScanningScriptDownloaded(
            config: Config,
            function: (Result<*, *>) -> Unit,
            url: URL,
            downloadResult: Result<*, *>
        ) {
            val result: Result<*, *> = try {
                when (downloadResult) {
                    is Result.Success -> {
                        val bytes = downloadResult.value as ByteArray
                        // The script body must be valid UTF-8. A decode failure is wrapped with
                        // the script URL.
                        when (val decoded = Codec.decodeUtf8(bytes)) {
                            is Result.Success -> Result.Success(ScanningScript(decoded.value as String))
                            is Result.Failure -> Result.Failure(
                                Error.ScanningScriptDownload.from(url.toString(), decoded.error as Error)
                            )
                        }
                    }
                    is Result.Failure -> Result.Failure(
                        Error.ScanningScriptDownload.from(url.toString(), downloadResult.error as Error)
                    )
                }
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.from(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                Result.Failure(unexpected)
            }
            // Reporting failures are swallowed so that the callback below always runs.
            try {
                if (result is Result.Failure) {
                    val error = result.error as Error
                    Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                    val werror = Werror.create(error, config, Lorvemex.randomSeed())
                    if (werror != null) {
                        sendErrorReport(werror, config)
                    }
                }
            } catch (ignored: Throwable) {
            }
            // function is called exactly once, with either the ScanningScript or the wrapped
            // error.
            function(result)
        }
    }
}
