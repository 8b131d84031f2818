package com.lorvemex.android.sdk

/** The result of a one-off (native ad) scan, as the script posts it. */
internal class OneOffScanResultInternal(val isPassed: Boolean, val debugIdInApp: UInt) {
    companion object {
        fun parse(from: JsonValue.Record, backtrace: Parser.Backtrace) = OneOffScanResultDecoder(from, backtrace)
    }
}

/** An error the script reports from inside a WebView. */
internal class WerrorInWebView(
    val label: String,
    val src: String,
    val message: JsonValue,
    val propertyId: PropertyId,
    val prefixedTPId: String,
    val debugIdInApp: UInt,
    val debugIdInWebview: UInt,
) {
    companion object {
        fun parse(from: JsonValue.Record, backtrace: Parser.Backtrace) = WerrorInWebViewDecoder(from, backtrace)
    }
}

// The names of the additional configs the resolution selected, as ProtectionConfig reads them.
internal val ConfigResolver.ResolvedConfig.selectedConfigs get() = additionalConfigsSelected
