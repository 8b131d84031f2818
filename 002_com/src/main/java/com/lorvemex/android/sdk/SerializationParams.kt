/*
 * Converts a scanning-script configuration into one JSON record. The class is itself a function
 * from the parameters type to JSON.Record, so it can be passed or called as a plain converter. The
 * property ID, metrics server, nested crm_prc_src tree and debug_id_inapp are always written. The
 * other settings are copied only when present.
 */
package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.JsonValue as JSON
import com.lorvemex.android.sdk.Ads.WebViewConfig.Parameters as Fields

/** Encodes the scanning-script configuration fields into a JSON record. */
internal class SerializationParams(private val receiver: Fields.Companion) : (Fields) -> JSON.Record {
    /**
     * Entries are gathered with buildMap and wrapped in a single JSON.Record. Keys are written
     * verbatim, so renaming one changes the JSON that is produced.
     */
    override fun invoke(from: Fields): JSON.Record = JSON.Record(buildMap<String, JSON> {
        // The property ID is unwrapped from its value holder into a JSON string.
        this["propertyId"] = JSON.String(from.propertyId.value)
        // The metrics server is stored as its toString() form, so whatever that method prints is
        // what appears in the JSON.
        this["metricsServer"] = JSON.String(from.metricsServer.toString())
        // Builds three nested records, crm, prc and src, each with mapOf. Integer fields become
        // Double because JSON.Number is built from a Double; for example, a startIndex of 7 is
        // written under "code" as 7.0. The two index lists become JSON arrays of such numbers.
        this["crm_prc_src"] = JSON.Record(mapOf(
            "crm" to JSON.Record(mapOf(
                jsonEntry(from.crmSource.crm.use, "use"),
                jsonEntry(from.crmSource.crm.inPart, "_in"),
                jsonEntry(from.crmSource.crm.out, "out"),
                jsonEntry(from.crmSource.crm.leave, "leave"),
                jsonEntry(from.crmSource.crm.place, "place"),
                "code" to JSON.Number(from.crmSource.crm.startIndex.toDouble()),
                "text" to JSON.Number(from.crmSource.crm.endIndex.toDouble()),
            )),
            "prc" to JSON.Record(mapOf(
                jsonEntry(from.crmSource.prc.con, "con"),
                jsonEntry(from.crmSource.prc.left, "left"),
                jsonEntry(from.crmSource.prc.right, "right"),
                jsonEntry(from.crmSource.prc.nl, "nl"),
                jsonEntry(from.crmSource.prc.cr, "cr"),
                jsonEntry(from.crmSource.prc.space, "space"),
                jsonEntry(from.crmSource.prc.tab, "tab"),
                jsonEntry(from.crmSource.prc.word, "word"),
            )),
            "src" to JSON.Record(mapOf(
                jsonEntry(from.crmSource.src.first, "_0"),
                jsonEntry(from.crmSource.src.second, "_1"),
                "_2" to JSON.Array(from.crmSource.src.firstIndices.map<Int, JSON> { JSON.Number(it.toDouble()) }.toTypedArray()),
                "_3" to JSON.Array(from.crmSource.src.secondIndices.map<Int, JSON> { JSON.Number(it.toDouble()) }.toTypedArray()),
                "_4" to JSON.Number(from.crmSource.src.start1.toDouble()),
                "_5" to JSON.Number(from.crmSource.src.start2.toDouble()),
                "_6" to JSON.Number(from.crmSource.src.end1.toDouble()),
                "_7" to JSON.Number(from.crmSource.src.end2.toDouble()),
                "main" to JSON.Number(from.crmSource.src.lineBreaks.toDouble()),
                jsonEntry(from.crmSource.src.alt, "alt"),
            )),
        ))
        // Each optional field below is added only when non-null, so a missing value leaves its key
        // out instead of writing a JSON null. These values are already JSON and are inserted
        // unchanged.
        from.adReporterEnabled?.let { this["adReporter_enabled"] = it }
        from.adReporterEndpoint?.let { this["adReporter_endpoint"] = it }
        from.adProviders?.let { this["adProviders"] = it }
        // Unlike its neighbours, this field is not nullable, so it is always written, converted to
        // a Double.
        this["debug_id_inapp"] = JSON.Number(from.debugIdInapp.toDouble())
        from.debugEnabled?.let { this["debug_enabled"] = it }
        from.debugForceBlockOnLoad?.let { this["debug_forceBlock_onLoad"] = it }
        from.enabled?.let { this["enabled"] = it }
        from.errorsTagsToReport?.let { this["errors_tagsToReport"] = it }
        from.exclusionScanningRules?.let { this["exclusion_scanning_rules"] = it }
        from.malwarePassbackVariables?.let { this["malware_passback_variables"] = it }
        from.malwareScanningRules?.let { this["malware_scanning_rules"] = it }
        from.mraidAutoCloseInterstitials?.let { this["mraid_autoCloseInterstitials"] = it }
        from.expandablesRate?.let { this["expandables_rate"] = it }
        from.samplingCreativeRate?.let { this["sampling_creative_rate"] = it }
        from.scanningEnabled?.let { this["scanning_enabled"] = it }
    })
}
