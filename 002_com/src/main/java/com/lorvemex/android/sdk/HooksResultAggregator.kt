/*
 * Collects the outcomes of several asynchronous SDK steps and reports one combined result. Each
 * report method records a failure's error under the shared lock, then gives its step callback a
 * result whose error is replaced by Unit. Counting is left to the caller. finishOne decrements
 * pendingCount, and the call that brings it to zero invokes doneCompletion once: Success if no
 * error was recorded, or Failure holding all recorded errors.
 */
package com.lorvemex.android.sdk

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class HooksResultAggregator(
    val onUninstallHooksResult: (Result<Unit, Unit>) -> Unit,
    val onInstallHooksResult: (Result<InstalledHooks, Unit>) -> Unit,
    val onRemoveScanningScriptTemplateResult: (Result<Unit, Unit>) -> Unit,
    val onDownloadScanningScriptTemplateResult: (Result<ScanningScriptTemplate, Unit>) -> Unit,
    val onRemoveScanningScriptPrecompiledWithConfigForAllWebViews: (Result<Unit, Unit>) -> Unit,
    val onPrecompileScanningScriptWithConfigToAllWebViews: (Result<ReportScript, Unit>) -> Unit,
    val onStopUpdateTimerResult: (Result<Unit, Unit>) -> Unit,
    val onStartUpdateTimerResult: (Result<ScheduledFuture<*>, Unit>) -> Unit,
    val doneCompletion: (Result<Unit, List<Error>>) -> Unit
) {
    val lock = ReentrantLock()
    /**
     * Must be set to the number of expected finishOne calls before they start; for example, with 3
     * the third call reports.
     */
    var pendingCount = 0
    /**
     * Set once doneCompletion is due, so it fires at most once even if pendingCount reaches zero
     * again.
     */
    var finished = false
    val errors = mutableListOf<Error>()

    fun finishOne() {
        val shouldBeFinished: Boolean
        val resultToReport: Result<Unit, List<Error>>
        lock.withLock {
            pendingCount--
            shouldBeFinished = pendingCount == 0 && !finished
            finished = finished || shouldBeFinished
            // The snapshot is taken under the lock, and toList copies errors so later reports
            // cannot change the list handed out.
            resultToReport = if (errors.size > 0) Result.Failure(errors.toList()) else Result.Success(Unit)
        }
        if (shouldBeFinished) {
            // Called outside the lock, so the completion can call back into this object without
            // the lock being held.
            doneCompletion(resultToReport)
        }
    }

    fun reportUninstallHooks(result: Result<Unit, Error>) {
        val mapped: Result<Unit, Unit> = lock.withLock {
            when (result) {
                is Result.Success -> Result.Success(Unit)
                is Result.Failure -> {
                    // Kept for the final result; the step callback only learns that this step
                    // failed.
                    errors += result.error
                    Result.Failure(Unit)
                }
            }
        }
        onUninstallHooksResult(mapped)
    }

    fun reportInstallHooks(result: Result<InstalledHooks, Error>) {
        val mapped: Result<InstalledHooks, Unit> = lock.withLock {
            when (result) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> {
                    errors += result.error
                    Result.Failure(Unit)
                }
            }
        }
        onInstallHooksResult(mapped)
    }

    fun reportDownloadTemplate(result: Result<ScanningScriptTemplate, Error>) {
        val mapped: Result<ScanningScriptTemplate, Unit> = lock.withLock {
            when (result) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> {
                    errors += result.error
                    Result.Failure(Unit)
                }
            }
        }
        onDownloadScanningScriptTemplateResult(mapped)
    }

    fun reportPrecompileScript(result: Result<ReportScript, Error>) {
        val mapped: Result<ReportScript, Unit> = lock.withLock {
            when (result) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> {
                    errors += result.error
                    Result.Failure(Unit)
                }
            }
        }
        onPrecompileScanningScriptWithConfigToAllWebViews(mapped)
    }
}
