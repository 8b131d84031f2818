package com.lorvemex.android.sdk

import android.webkit.WebView
import java.net.URL

/**
 * What goes into the scanning script: the WebView config it is filled with, and the ad report it
 * is run with to report an ad.
 */
internal object Ads {

    /** The config every WebView's script gets, as JSON text (the template's '$lorvemex_si'). */
    class WebViewConfig(val source: String) {

        /** The fields of that config, in the order ProtectionConfig.buildConfigBundle gives them. */
        class Parameters(
            val propertyId: PropertyId,
            val metricsServer: URL,
            val crmSource: ConfigHolder.ScriptTemplate.ProcessingRules,
            val adReporterEnabled: JsonValue?,
            val adReporterEndpoint: JsonValue?,
            val adProviders: JsonValue?,
            val debugIdInapp: Int,
            val debugEnabled: JsonValue?,
            val debugForceBlockOnLoad: JsonValue?,
            val enabled: JsonValue?,
            val errorsTagsToReport: JsonValue?,
            val exclusionScanningRules: JsonValue?,
            val malwarePassbackVariables: JsonValue?,
            val malwareScanningRules: JsonValue?,
            val mraidAutoCloseInterstitials: JsonValue?,
            val expandablesRate: JsonValue?,
            val samplingCreativeRate: JsonValue?,
            val scanningEnabled: JsonValue?,
        ) {
            companion object {
                val serializer = SerializationParams(this)
            }
        }

        companion object {
            /** Used when the parameters cannot be written. */
            val DEFAULT = WebViewConfig("{}")
        }
    }

    /** An ad report as the script sends it (ConfigMapper.encodeIssueReport writes it). */
    class IssueReport(
        val reporterEmail: String,
        val sdkVersionString: String,
        val scanningScriptVersionString: String,
        val issueTypeInBannerVideoOrSound: Boolean?,
        val issueTypeOffensiveOrAdultContent: Boolean?,
        val issueTypeOverlapsPageContent: Boolean?,
        val issueTypeCompetitiveAdvertiser: Boolean?,
        val issueTypeScamOrMisleadingClaim: Boolean?,
        val issueTypePerformanceOrBadUX: Boolean?,
        val issueTypeOther: Boolean?,
        val issueAdditionalDetails: String?,
        val submittedByWebsiteOwner: Boolean,
    ) {
        companion object {
            fun fromClientReport(report: AdReporter.Report, sdkVersionString: String, scanningScriptVersionString: String) =
                IssueReport(
                    report.emailAddress,
                    sdkVersionString,
                    scanningScriptVersionString,
                    report.inBannerVideoOrSound,
                    report.offensiveOrAdultContent,
                    report.overlapsPageContent,
                    report.competitiveAdvertiser,
                    report.scamOrMisleadingClaim,
                    report.performanceOrBadUX,
                    report.otherOpportunity,
                    report.otherOpportunityReason,
                    report.consentToContact,
                )
        }
    }

    /** A value put into the script as a JavaScript expression: null when idle, else the report's JSON. */
    class EncodedValue(private val text: String) {
        fun asString(): String = text

        companion object {
            fun encode(payload: AdState): Result<EncodedValue, Error> = when (payload) {
                is AdState.Idle -> Result.Success(EncodedValue("null"))
                is AdState.Loaded -> ConfigMapper.encodeIssueReport(IssueReport, payload.adReport).toJson().map { EncodedValue(it) }
            }
        }
    }

    /**
     * Runs the report script made for issueReport in webView. The result comes later through
     * callback (once the WebView has run it); a script that cannot be made fails at once.
     */
    fun report(issueReport: IssueReport, webView: WebView, script: ReportScript, callback: (Result<Unit, Error>) -> Unit): Result<Unit, Error>? =
        when (val reportScript = script.toReportScript(issueReport)) {
            is Result.Failure -> Result.Failure(reportScript.error)
            is Result.Success -> {
                webView.evaluateJavascript(reportScript.value.text) { callback(Result.Success(Unit)) }
                null
            }
        }
}

/** The script's state as put into it: AdState's two cases. */
internal object ScriptPayload {
    val Idle: AdState get() = AdState.Idle.instance
    fun Loaded(adReport: Ads.IssueReport): AdState = AdState.Loaded(adReport)
}

/**
 * The placeholders the script template is cut at: the monitoring script has its monitor
 * placeholder where the report script has its report placeholder, so the script tells which of
 * the two it runs as.
 */
internal object Slices {
    class Placeholder(private val value: String) {
        fun text(): String = value
    }

    fun monitorPlaceholder() = Placeholder("'\$lorvemex_monitor'")
    fun reportPlaceholder() = Placeholder("'\$lorvemex_report'")
}
