package com.melrelix.playwiresdk.security

import com.melrelix.playwiresdk.logger.Logger
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.error
import com.melrelix.playwiresdk.logger.info

/**
 * Concrete implementation of the ad blocker logic.
 */
class AdBlockerImpl(
    /** The security service used to monitor ad blocking. */
    private val securityService: SecurityService = SecurityServiceImpl.shared,
    private val logger: Logger = LoggerImpl.shared
) : AdBlocker, SecurityServiceDelegate {

    /** The delegate to receive ad blocker events. */
    override var delegate: AdBlockerDelegate? = null

    /** The current number of reload attempts. */
    private var retryCount = 0

    /** The maximum number of allowed reload attempts. */
    private val maxRetries = 3

    private var placementId: String? = null

    override fun start(target: AdBlockerTarget?) {
        securityService.registerDelegate(this)
        this.placementId = target?.placementId
        target?.let {
            securityService.mark(it.view, it.placementId)
        }
    }

    override fun refresh() {
        // Resetting here allows another three reloads after a block.
        retryCount = 0
    }

    override fun didBlockAd(placementId: String?) {
        // Events for other placements are ignored. With no target, both IDs are null, so only
        // blocks reported with a null placement match.
        if (placementId != this.placementId) return

        // At most maxRetries (3) reloads happen between refreshes; later blocks are only logged.
        if (retryCount >= maxRetries) {
            logger.error("adBlockerMaxReached", "Max retries reached: $retryCount")
            return
        }

        retryCount += 1
        logger.info("adBlockerReload", "Reloading ad after block. Attempt $retryCount")
        delegate?.onRequestReload()
    }
}
