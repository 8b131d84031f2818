/*
 * Builds a DetectionObserving.Event from an event type and an optional impression report, copying
 * its blocking type, id, blocked flag and impression data. When the config's isViewLimited is set,
 * the event is also serialized to a JSON object named InAppDetectionCallback, turned into an error
 * report with the config's propertyId and the shared instance id, and sent through
 * Lorvemex.sendErrorReport. The mapped event is returned in both cases.
 */
package com.lorvemex.android.sdk

internal class DetectionEventMapper(
    private val sdk: ProtectionConfig
) : (DetectionObserving.AdTypes.ImpressionReport?, String?) -> DetectionObserving.Event {
    override fun invoke(
        detectionInfo: DetectionObserving.AdTypes.ImpressionReport?,
        eventType: String?
    ): DetectionObserving.Event {
        return DetectionObserving.Event(
            eventType,
            detectionInfo?.let {
                DetectionObserving.Report(
                    it.blockingType,
                    it.blockingId,
                    it.isBlocked,
                    DetectionObserving.ImpressionData(
                        it.impressionData.provider,
                        it.impressionData.adType
                    )
                )
            }
        ).also { event ->
            if (sdk.isViewLimited) {
                // The Report is wrapped in Success and unwrapped at once with .value, leaving the
                // plain Report.
                val detectionReport = Result.Success(
                    Report(
                        "InAppDetectionCallback", JsonValue.JsonObject(
                            buildMap<String, JsonValue> {
                                // Null fields are left out rather than written as null; an event
                                // lacking both placementId and detectionReport serializes to an
                                // empty object.
                                event.placementId?.let { this["placementId"] = JsonValue.JsonString(it) }
                                event.detectionReport?.let { report ->
                                    this["detectionReport"] = JsonValue.JsonObject(buildMap<String, JsonValue> {
                                        this["blockingType"] = JsonValue.JsonInt(report.blockingType)
                                        this["blockingId"] = JsonValue.JsonString(report.blockingId)
                                        this["isBlocked"] = JsonValue.JsonBoolean(report.isBlocked)
                                        this["impressionData"] =
                                            JsonValue.JsonObject(buildMap<String, JsonValue> {
                                                this["provider"] =
                                                    JsonValue.JsonString(report.impressionData.provider)
                                                // adType is optional, while provider is always
                                                // written.
                                                report.impressionData.adType?.let {
                                                    this["adType"] = JsonValue.JsonString(it)
                                                }
                                            })
                                    })
                                }
                            })
                    )
                ).value
                val werror = Werror.factory.fromReport(
                    detectionReport, sdk.propertyId, Lorvemex.instanceId
                )
                Lorvemex.sendErrorReport(werror, sdk)
            }
        }
    }
}
