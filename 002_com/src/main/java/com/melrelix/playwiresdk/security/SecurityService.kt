package com.melrelix.playwiresdk.security

import android.view.View
import com.melrelix.playwiresdk.PWConfig

/**
 * Interface for managing security and ad verification functionality.
 */
interface SecurityService {
    /**
     * Starts the security service with the given configuration.
     */
    suspend fun start(config: PWConfig)

    /**
     * Marks a view with the corresponding placement ID.
     */
    fun mark(view: View, placementId: String)

    /**
     * Scans the provided native ad for the given placement.
     */
    suspend fun scan(nativeAd: Any, placementId: String): Boolean

    /**
     * Submits an ad report.
     *
     * @param target The ad target to report.
     */
    suspend fun reportAd(report: PWAdReport, target: PWAdReportTarget): Boolean

    /**
     * Registers a delegate to receive security events.
     */
    fun registerDelegate(delegate: SecurityServiceDelegate)
}
