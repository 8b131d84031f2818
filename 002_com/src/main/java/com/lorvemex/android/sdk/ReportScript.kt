/*
 * Builds a monitoring script from marker and script slices with an encoded idle payload and a
 * monitor placeholder, and keeps two report slices that later wrap an encoded issue report. The
 * two branches differ only in where the payload and the placeholder sit. Factory.create produces
 * the instance that toReportScript then uses.
 */
package com.lorvemex.android.sdk

internal class ReportScript(val compiledScriptForWebViewToMonitor: TextValue, val scriptSlice0ForWebViewToReportAd: String, val scriptSlice1ForWebViewToReportAd: String) {
    object Factory {
        fun create(
                markerPrefix: String,
                markerPostfix: String,
                slice0: String,
                slice1: String,
                slice2: String,
                isNative: Boolean
        ): Result<ReportScript, Error> =
                Ads.EncodedValue.encode(ScriptPayload.Idle)
                        .map {
                            // The monitoring script gets a placeholder where the ad report goes;
                            // the report slices get a placeholder where the encoded value went.
                            val reportScript = if (isNative) {
                                // Native layout: slice0, monitor placeholder, slice1, encoded idle
                                // payload, slice2, all inside the markers.
                                val script = markerPrefix + slice0 + Slices.monitorPlaceholder().text() + slice1 + it.asString() + slice2 + markerPostfix
                                // Joined around a report, these give slice0, report placeholder,
                                // slice1, report, slice2, with no markers.
                                val slice0 = slice0 + Slices.reportPlaceholder().text() + slice1
                                val slice1 = slice2
                                ReportScript(TextValue(script), slice0, slice1)
                            } else {
                                // Other ads swap the two spots: the encoded payload follows slice0
                                // and the placeholder follows slice1.
                                val script = markerPrefix + slice0 + it.asString() + slice1 + Slices.monitorPlaceholder().text() + slice2 + markerPostfix
                                val slice0 = slice0
                                val slice1 = slice1 + Slices.reportPlaceholder().text() + slice2
                                ReportScript(TextValue(script), slice0, slice1)
                            }
                            reportScript
                        }
    }

    fun toReportScript(adReportInternal: Ads.IssueReport): Result<TextValue, Error> =
            Ads.EncodedValue.encode(ScriptPayload.Loaded(adReportInternal))
                    .map {
                        TextValue(scriptSlice0ForWebViewToReportAd + it.asString() + scriptSlice1ForWebViewToReportAd)
                    }
}
