/*
 * Decodes a JSON record sent from a WebView into a ReportFromWebView. It reads blockingType,
 * blockingId, isBlocked, impressionData.provider, debug_id_inapp and debug_id_inwebview in that
 * order. Each field is looked up with JSONFields.lookup, checked against the expected JSON case
 * and converted. A missing field or a wrong JSON type throws Error.ParserDecoding, with the record
 * or value and the backtrace as its location. backtrace.path is shared across the steps, and after
 * each field its last entry is dropped.
 */
package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.JsonValue as JSON

internal class ReportFromWebViewDecoder(
    private val receiver: DetectionObserving.AdTypes.WebViewReport.Companion
) : (JSON.Record, Parser.Backtrace) -> DetectionObserving.AdTypes.WebViewReport {

    /**
     * Function form used as a decoder; it only delegates, so errors thrown by decode_Throws reach
     * the caller unchanged.
     */
    override fun invoke(from: JSON.Record, backtrace: Parser.Backtrace): DetectionObserving.AdTypes.WebViewReport =
        decode_Throws(from, backtrace)

    fun decode_Throws(from: JSON.Record, backtrace: Parser.Backtrace): DetectionObserving.AdTypes.WebViewReport {
        val map = from.map
        // A missing key throws FieldMissingAtLocation located at the whole record. For example,
        // {"blockingType": 2, ...} yields 2, while {"blockingType": "2"} fails the Number check
        // below, which passes the value's class as the actual type.
        val blockingTypeJson =
            (
                    JSONFields.lookup("blockingType", Int::class.javaObjectType, backtrace.path, map, "blockingType")
                        ?: throw Error.ParserDecoding.atLocation(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                    ) as JSON
        // The number is narrowed with toInt, then the also step drops this field's path entry so
        // the next lookup starts from the record level again.
        val blockingType =
            blockingTypeJson.let {
                if (it is JSON.Number) it.value.toInt()
                else throw Error.ParserDecoding.atLocation(it, backtrace, Error.ParserDecodingJSONTypeUnexpected.forTypes(arrayOf(JSON.Number::class.java), it.javaClass))
            }.also { backtrace.path.removeLastOrNull() }
        val blocking_id =
            (
                    (
                            JSONFields.lookup("blockingId", String::class.java, backtrace.path, map, "blockingId")
                                ?: throw Error.ParserDecoding.atLocation(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                            ) as JSON
                    ).let {
                if (it is JSON.String) it.value
                else throw Error.ParserDecoding.atLocation(it, backtrace, Error.ParserDecodingJSONTypeUnexpected.forTypes(arrayOf(JSON.String::class.java), it.javaClass))
            }.also { backtrace.path.removeLastOrNull() }
        val is_blocked =
            (
                    (
                            JSONFields.lookup("isBlocked", Boolean::class.javaObjectType, backtrace.path, map, "isBlocked")
                                ?: throw Error.ParserDecoding.atLocation(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                            ) as JSON
                    ).let {
                if (it is JSON.Boolean) it.value
                else throw Error.ParserDecoding.atLocation(it, backtrace, Error.ParserDecodingJSONTypeUnexpected.forTypes(arrayOf(JSON.Boolean::class.java), it.javaClass))
            }.also { backtrace.path.removeLastOrNull() }
        // The nested object is looked up in the outer map but only type-checked here; no path
        // entry is dropped until after provider is decoded inside it.
        val impressionDataJson =
            (
                    JSONFields.lookup("impressionData", DetectionObserving.AdTypes.Provider::class.java, backtrace.path, map, "impressionData")
                        ?: throw Error.ParserDecoding.atLocation(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                    ) as JSON
        if (impressionDataJson !is JSON.Record) {
            throw Error.ParserDecoding.atLocation(impressionDataJson, backtrace, Error.ParserDecodingJSONTypeUnexpected.forTypes(arrayOf(JSON.Record::class.java), impressionDataJson.javaClass))
        }
        // provider is read from impressionDataJson.map, and a missing key reports the nested
        // record, not the outer one, as the location.
        val provider =
            (
                    (
                            JSONFields.lookup("provider", String::class.java, backtrace.path, impressionDataJson.map, "provider")
                                ?: throw Error.ParserDecoding.atLocation(impressionDataJson, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                            ) as JSON
                    ).let {
                if (it is JSON.String) it.value
                else throw Error.ParserDecoding.atLocation(it, backtrace, Error.ParserDecodingJSONTypeUnexpected.forTypes(arrayOf(JSON.String::class.java), it.javaClass))
            }.also { backtrace.path.removeLastOrNull() }
        // Two entries are dropped around here: provider's own entry above, then this one for
        // impressionData, which brings the path back to the outer record's depth.
        val impression_data = DetectionObserving.Internal.ImpressionData(
            provider = provider
        ).also { backtrace.path.removeLastOrNull() }
        // Converted with toUInt, so the value must be a JSON.Number; any other JSON case throws
        // with JSON.Number as the only expected type.
        val debugIdInApp =
            (
                    (
                            JSONFields.lookup("debug_id_inapp", UInt::class.java, backtrace.path, map, "debug_id_inapp")
                                ?: throw Error.ParserDecoding.atLocation(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                            ) as JSON
                    ).let {
                if (it is JSON.Number) it.value.toUInt()
                else throw Error.ParserDecoding.atLocation(it, backtrace, Error.ParserDecodingJSONTypeUnexpected.forTypes(arrayOf(JSON.Number::class.java), it.javaClass))
            }.also { backtrace.path.removeLastOrNull() }
        // Validated for presence and type, but not stored in the report
        val debugIdInWebView =
            (
                    (
                            JSONFields.lookup("debug_id_inwebview", UInt::class.java, backtrace.path, map, "debug_id_inwebview")
                                ?: throw Error.ParserDecoding.atLocation(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                            ) as JSON
                    ).let {
                if (it is JSON.Number) it.value.toUInt()
                else throw Error.ParserDecoding.atLocation(it, backtrace, Error.ParserDecodingJSONTypeUnexpected.forTypes(arrayOf(JSON.Number::class.java), it.javaClass))
            }.also { backtrace.path.removeLastOrNull() }
        // ReportFromWebView is returned where the signature declares WebViewReport. The first
        // failing field throws, so the decoding order decides which missing or mistyped field gets
        // reported.
        return DetectionObserving.Internal.ReportFromWebView(
            blocking_type = blockingType,
            blocking_id = blocking_id,
            is_blocked = is_blocked,
            impression_data = impression_data,
            debugIdInApp = debugIdInApp
        )
    }
}
