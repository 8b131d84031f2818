package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.Parser as ConfigCodec

/**
 * # Werror
 * Error information in the form that is reported.
 */
internal class Werror(
    // region Fields
    @LorvemexAPI val label: String,
    @LorvemexAPI val src: String,
    @LorvemexAPI val message: JsonValue,
    @LorvemexAPI val propertyId: PropertyId,
    @LorvemexAPI val prefixedTPId: String,
    val debugIdInApp: Int,
    val debugIdInWebview: UInt?
) {
    // endregion

    // region Factory
    class WerrorFactory {
        /**
         * Example: label "banner", width 320, height 50 hashes "<propertyId>//banner/:320.0x50.0".
         * Note that Placement takes height before width. A hash failure yields "not_established".
         */
        fun buildLabel(placement: Placement, propertyId: PropertyId): String {
            val name = placement.label ?: "in-app-unknown"
            val width = placement.width ?: 0.0
            val height = placement.height ?: 0.0
            val url = "${propertyId.asString()}//$name/:${width}x${height}"
            val label = when (val result = ConfigCodec.hash(url)) {
                is Result.Success -> result.value
                is Result.Failure -> "not_established"
            }

            return label
        }

        fun defaultLabel(propertyId: PropertyId): String {
            // This hashes "<propertyId>//in-app-unknown/:0.0x0.0", so the result depends only on
            // the property id.
            val hashedLabel = buildLabel(Placement("in-app-unknown", 0.0, 0.0), propertyId)
            val label = "wt_" + hashedLabel

            return label
        }

        /**
         * Returns null when the error's tags do not overlap the configured tags, including when
         * either set is empty.
         */
        fun fromError(
            error: Error,
            config: ProtectionConfig,
            index: Int
        ): Werror? {
            // Only errors carrying a tag that the config asks to report become a Werror
            val reportedTags = config.inAppErrorsTagsToReport.intersect(error.reportTags)

            if (reportedTags.isNotEmpty()) {
                // src is fixed and debugIdInWebview is always null.
                return Werror(error.reportLabel, "InApp.Android", error.reportMessage, config.propertyId, defaultLabel(config.propertyId), index, null)
            } else {
                return null
            }
        }

        fun fromReport(report: Report, propertyId: PropertyId, index: Int): Werror {
            return Werror(report.label, "InApp.Android", report.message, propertyId, defaultLabel(propertyId), index, null)
        }

        // The instance id the callers pass is a UInt.
        fun fromError(error: Error, config: ProtectionConfig, index: UInt) = fromError(error, config, index.toInt())
        fun fromReport(report: Report, propertyId: PropertyId, index: UInt) = fromReport(report, propertyId, index.toInt())
        // endregion

        // region Private Classes
        class Placement(val label: String?, val height: Double?, val width: Double?)
        // endregion
    }
    // endregion

    companion object {
        val factory = WerrorFactory()

        // The names the callers use for the factory's two forms.
        fun fromError(error: Error, config: ProtectionConfig, index: UInt) = factory.fromError(error, config, index)
        fun from(error: Error, config: ProtectionConfig, index: UInt) = factory.fromError(error, config, index)
        fun fromReport(report: Report, propertyId: PropertyId, index: UInt) = factory.fromReport(report, propertyId, index)
    }
}
