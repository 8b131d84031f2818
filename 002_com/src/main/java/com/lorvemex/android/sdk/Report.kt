/*
 * Pairs a label with a JSON record to form a report, and builds the two report kinds through
 * companion factory functions.
 */
package com.lorvemex.android.sdk

internal class Report(
    // region Fields
    val label: String,
    val message: JsonValue.Record
    // endregion
) {
    // region Partial JSON formatters
    class ReportFactory {
        companion object {
            /**
             * Passes the raw payload string to Payloads.wrap under the key "payload" and labels
             * the result InAppDetectionSubmit; the string is not parsed here.
             */
            fun detectionSubmitReport(detectionReportPayload: String): Report {
                return Report("InAppDetectionSubmit", JsonValue.JsonObject(Payloads.wrap(detectionReportPayload, "payload")))
            }

            /**
             * Builds the InAppInit report. The environment and config are encoded through
             * ConfigMapper, the four random values are stored unchanged as JSON numbers, and
             * additionalConfigsRandomOverride is always JSON null. The function never fails, yet
             * it still returns a Result.Success wrapper.
             */
            fun initReport(
                environment: Environment,
                inAppEnableRandom: Double,
                inAppInitSamplingRandom: Double,
                inAppDetectionObservingRandom: Double,
                configRandom: Double,
                config: ProtectionConfig,
            ): Result.Success<Report> {
                return Result.Success(Report(
                    label = "InAppInit",
                    message = JsonValue.JsonObject(
                        mapOf(
                            "environment" to ConfigMapper.encodeEnvironment(Environment, environment),
                            "inAppEnableRandom" to JsonValue.JsonNumber(inAppEnableRandom),
                            "inAppInitSamplingRandom" to JsonValue.JsonNumber(inAppInitSamplingRandom),
                            "inAppDetectionObservingRandom" to JsonValue.JsonNumber(inAppDetectionObservingRandom),
                            "configRandom" to JsonValue.JsonNumber(configRandom),
                            "additionalConfigsRandomOverride" to JsonValue.NULL,
                            "config" to ConfigMapper.encodeConfig(config)
                        )
                    )
                ))
            }
        }
    } // ReportFactory
    // endregion
}
