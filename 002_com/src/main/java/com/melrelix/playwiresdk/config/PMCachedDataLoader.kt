/*
 * Serves config data cache-first. A cached value goes straight to the handler with retriable set
 * to false, while the optional renew loader refreshes the cache without calling the handler again.
 * An empty cache makes the main loader fetch, save, then hand over its result and flag.
 */
package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.info
import java.lang.ref.WeakReference

internal class PMCachedDataLoader(
    private val fileCache: PMFileCacheInterface,
    private val dataLoader: PMDataLoaderInterface,
    private val renewDataLoader: PMDataLoaderInterface?
) : PMDataLoaderInterface {
    override fun loadConfigData(handler: (String?, Boolean) -> Unit) {

        // The callbacks hold this loader only weakly, so the cache save is skipped if the loader
        // is no longer reachable when a load finishes.
        val weakReference = WeakReference(this)

        if (fileCache.get() != null) {
            LoggerImpl.shared.info("ConfigDataLoadingCacheUse", "Config is using cache")
            handler.invoke(fileCache.get(), false)
            renewDataLoader?.loadConfigData { data, _ ->
                weakReference.get()?.fileCache?.save(data)
                LoggerImpl.shared.info("ConfigDataLoadingCacheUpdate", "Config Cache updated")
            }

            return
        }

        dataLoader.loadConfigData { data, retriable ->
            weakReference.get()?.fileCache?.save(data)
            LoggerImpl.shared.info("ConfigDataLoadingCacheUpdate", "Config Cache updated")
            handler.invoke(data, retriable)
        }
    }
}
