/*
 * Defines the SDK's error kinds, each with a fixed numeric code, a message built from its
 * arguments and, for kinds that wrap another failure, that failure as its cause. Wrapping kinds
 * chain into a cause list, which reportTags walks from the outer error inward to collect one tag
 * per Error kind. messageJson nests a wrapped Error through ConfigMapper.encodeError, passing this
 * class's empty companion. Codes are grouped by region: lifecycle 1-11, parser 20-35, settings
 * 40-47, network 50-62, scanning 70-88, reports 90-104 and runtime 110-132. Within some regions
 * the codes are not in declaration order.
 */
package com.lorvemex.android.sdk

/**
 * The SDK's error: a Throwable with a numeric code and a message. Each kind is a nested class (or
 * object, when it carries nothing); a kind that wraps another error keeps it as its cause. The
 * factory names on the kinds' companions are the ones their callers use.
 */
@LorvemexAPI
open class Error internal constructor(
    @LorvemexAPI val code: Int,
    @LorvemexAPI override val message: String,
    cause: Throwable? = null
) : Throwable(message, cause) {

    /** The kind's name, as written to reports. */
    val label: String get() = javaClass.simpleName

    /** The code and message of this error and, nested, of the error it wraps. */
    internal val messageJson: JsonValue
        get() = JsonValue.JsonObject(buildMap {
            put("code", JsonValue.JsonNumber(code.toDouble()))
            // The message is the text built in each kind's constructor, not the cause's message.
            // Wrapping kinds already copy the cause's message into their own.
            put("message", JsonValue.JsonString(message))
            (cause as? Error)?.let { put("cause", ConfigMapper.encodeError(Companion, it)) }
        })

    /** The tags of an error are the labels of its kind and of the errors it wraps. */
    internal val reportTags: Set<ErrorTag>
        get() = generateSequence(this as Throwable) { it.cause }.filterIsInstance<Error>()
            .map { ErrorTag(it.label) }.toSet()

    /**
     * This is the Java simple class name, so an object kind gives its own name, such as
     * "ReportAdDisabled". Renaming a kind changes what reports show and which config tags match
     * it.
     */
    internal val reportLabel: String get() = label

    /**
     * Here the whole error goes through ConfigMapper.encodeError. messageJson sends only a wrapped
     * cause through that call.
     */
    internal val reportMessage: JsonValue get() = ConfigMapper.encodeError(Companion, this)

    /** A tag named in the remote config ("inApp.errors.tagsToReport"). */
    data class ErrorTag(val value: String) {
        // Tags compare as data classes, so a decoded tag equals a report tag only when both
        // strings are identical, case included.
        companion object {
            /**
             * The config string is kept as it is, with no trimming or case folding.
             */
            internal fun decode(from: JsonValue.String, backtrace: Parser.Backtrace): ErrorTag = ErrorTag(from.string)
        }
    }

    /**
     * The companion is empty. It exists so messageJson and reportMessage can pass Companion to
     * ConfigMapper.encodeError.
     */
    companion object

    // region Lifecycle
    object LorvemexNotInitialized : Error(1, "Lorvemex is not initialized")
    /**
     * Kinds that carry nothing are objects, so every use shares one instance. A Throwable fills
     * its stack trace at construction, so that trace comes from the first access, not from the
     * failing call.
     */
    object LorvemexAlreadyInitialized : Error(2, "Lorvemex is already initialized")
    object LorvemexRepeatedInitialization : Error(3, "Lorvemex is being initialized already")
    object LorvemexDisabled : Error(4, "Lorvemex is disabled by its configuration")
    object IntegrationDisabled : Error(5, "The integration is disabled by the configuration")
    /**
     * The message embeds the wrapped throwable's toString. For example, an
     * IllegalStateException("x") gives "Unexpected: java.lang.IllegalStateException: x". It is
     * also the cause, so reportTags sees it only if it is itself an Error.
     */
    class Unexpected internal constructor(val throwable: Throwable) :
        Error(6, "Unexpected: $throwable", throwable) {
        /**
         * All four factories call the same constructor, so any of them gives an identical result.
         */
        companion object {
            fun fromThrowable(throwable: Throwable) = Unexpected(throwable)
            fun from(throwable: Throwable) = Unexpected(throwable)
            fun create(throwable: Throwable) = Unexpected(throwable)
            fun wrap(throwable: Throwable) = Unexpected(throwable)
        }
    }
    /**
     * The messages are joined with joinToString's default ", ". Errors "A" and "B" give "Update
     * failed: A, B". Only the first error becomes the cause, so reportTags includes only that
     * error's chain. An empty list gives "Update failed: " and no cause.
     */
    class Update internal constructor(val errors: List<Error>) :
        Error(7, "Update failed: " + errors.joinToString { it.message }, errors.firstOrNull()) {
        companion object {
            fun fromList(errors: List<Error>) = Update(errors)
        }
    }
    /**
     * The inner error is both quoted in the message and kept as the cause, so its kind appears in
     * reportTags.
     */
    class TimedUpdate internal constructor(error: Error) : Error(8, "Timed update failed: ${error.message}", error) {
        companion object {
            fun causedBy(error: Error) = TimedUpdate(error)
        }
    }
    /**
     * isNew chooses the word "new" or "old". url is Any?, so a null URL prints as "null".
     */
    class UpdateScanningScriptURI internal constructor(isNew: Boolean, url: Any?, exception: Throwable) :
        Error(9, "The ${if (isNew) "new" else "old"} scanning script URL $url is no URI: ${exception.message}", exception) {
        companion object {
            fun make(isNew: Boolean, url: Any?, exception: Throwable) = UpdateScanningScriptURI(isNew, url, exception)
        }
    }
    /**
     * Codes 10 and 11 are objects and carry no detail about the context that was missing.
     */
    object HTTPCacheApplicationContextMissing : Error(10, "No application context for the HTTP cache")
    object HTTPCacheDirectoryCannotBeFoundInApplicationContext : Error(11, "No cache directory in the application context")
    // endregion

    // region Parser
    class ParserDecoding internal constructor(val encodedValue: Any, backtrace: Parser.Backtrace, val error: Error) :
        Error(20, "Decoding failed at /${backtrace.path.joinToString("/")}: ${error.message}", error) {
        /**
         * The location in the message is the backtrace path joined with "/" after a leading "/". A
         * path of inApp then config reads "/inApp/config", and an empty path gives just "/".
         */
        companion object {
            internal fun create(encodedValue: Any, backtrace: Parser.Backtrace, error: Error) = ParserDecoding(encodedValue, backtrace, error)
            internal fun fail(encodedValue: Any, backtrace: Parser.Backtrace, error: Error) = ParserDecoding(encodedValue, backtrace, error)
            internal fun atLocation(encodedValue: Any, backtrace: Parser.Backtrace, error: Error) = ParserDecoding(encodedValue, backtrace, error)
        }
    }
    /**
     * This kind holds no location. The location comes from a ParserDecoding that wraps it.
     */
    object ParserDecodingFieldMissingAtLocation : Error(21, "Field missing")
    class ParserDecodingJSONTypeUnexpected internal constructor(types: Array<out Class<*>>, actual: Class<*>) :
        Error(22, "Expected ${types.joinToString { it.simpleName }}, found ${actual.simpleName}") {
        /**
         * Type names come from simpleName. Expected String and Double with a Boolean found gives
         * "Expected String, Double, found Boolean". The three factories are interchangeable.
         */
        companion object {
            fun create(types: Array<out Class<*>>, actual: Class<*>) = ParserDecodingJSONTypeUnexpected(types, actual)
            fun of(types: Array<out Class<*>>, actual: Class<*>) = ParserDecodingJSONTypeUnexpected(types, actual)
            fun forTypes(types: Array<out Class<*>>, actual: Class<*>) = ParserDecodingJSONTypeUnexpected(types, actual)
        }
    }
    class ParserDecodingException internal constructor(value: Any, backtrace: Parser.Backtrace, exception: Throwable) :
        Error(23, "Decoding failed at /${backtrace.path.joinToString("/")}: ${exception.message}", exception) {
        /**
         * The exception's message follows the same "/"-joined backtrace location as
         * ParserDecoding. The exception itself is kept as the cause.
         */
        companion object {
            internal fun create(value: Any, backtrace: Parser.Backtrace, exception: Throwable) = ParserDecodingException(value, backtrace, exception)
        }
    }
    /**
     * Code 35 comes after 34 in numbering but is declared earlier. ConfigSource.decode and
     * EnvironmentPolicy.decode wrap it in ParserDecoding, so callers see code 20 with this as its
     * cause.
     */
    class ParserDecodingUnknownValue(value: String) : Error(35, "Unknown value '$value'")
    /**
     * Code 24 covers a time interval whose JSON value is neither a number nor null.
     */
    object ParserDecodingTimeIntervalDecodingFailed : Error(24, "A time interval must be a number or null")
    class ParserDecodingJSONData(error: Error) : Error(25, "JSON data decoding failed: ${error.message}", error)
    class ParserEncodingJSONData(error: Error) : Error(26, "JSON data encoding failed: ${error.message}", error)
    /**
     * Only the JsonValue's class name and the exception's message appear in the message, not the
     * value itself.
     */
    class ParserEncodingJSONException internal constructor(value: JsonValue, exception: Throwable) :
        Error(27, "JSON encoding of ${value.javaClass.simpleName} failed: ${exception.message}", exception)
    /**
     * Only the string's length is reported, so the JSON text never enters the message. For
     * example, a 512-character input shows "(512 characters)".
     */
    class ParserDecodingPlainJSONStringException(string: String, exception: Throwable) :
        Error(28, "JSON parsing failed: ${exception.message} (${string.length} characters)", exception)
    /**
     * As with 28, only the payload's length reaches the message.
     */
    class ParserBase64StringToDataFailed(payload: String) : Error(29, "Base64 decoding failed (${payload.length} characters)")
    class ParserDataToBase64DataFailed(reason: String) : Error(30, "Base64 encoding failed: $reason")
    class ParserDataToBase64StringFailed(reason: String) : Error(31, "Base64 encoding failed: $reason")
    /**
     * The message holds only the reason.
     */
    class ParserDataToUTF8StringFailed(base64: String, reason: String) : Error(32, "UTF-8 decoding failed: $reason")
    class ParserRegexCreationFailedException(pattern: String, reason: String) : Error(33, "Regex $pattern does not compile: $reason")
    class ParserStringToUTF8DataFailed(string: String, reason: String) : Error(34, "UTF-8 encoding failed: $reason")
    // endregion

    // region Settings and config
    class PropertyIdInvalidFormat(string: String) : Error(40, "Property id '$string' is not 27 characters of 0-9, a-z, A-Z, '-' and '_'")
    /**
     * The wrapped error is both quoted and kept as the cause. The same holds for 42.
     */
    class PropertyIdCheckFailed(string: String, error: Error) : Error(41, "Property id '$string' cannot be checked: ${error.message}", error)
    class PropertyIdCreationFromStringFailed(string: String, error: Error) :
        Error(42, "Property id '$string' is invalid: ${error.message}", error)
    /**
     * Codes 43 and 44 differ only in wording: 43 says "Additional config" and 44 says "Selected
     * config".
     */
    class ConfigCDNResolutionMissingAdditionalConfig1(name: String) : Error(43, "Additional config '$name' is not defined") {
        companion object {
            fun create(name: String) = ConfigCDNResolutionMissingAdditionalConfig1(name)
        }
    }
    class ConfigCDNResolutionMissingAdditionalConfig2(name: String) : Error(44, "Selected config '$name' is not defined") {
        companion object {
            fun create(name: String) = ConfigCDNResolutionMissingAdditionalConfig2(name)
        }
    }
    /**
     * The URL and the inner error's message are both in the text. The inner error is the cause.
     */
    class ConfigCDNRetrieval(url: String, error: Error) : Error(45, "Config from $url: ${error.message}", error) {
        companion object {
            fun from(url: String, error: Error) = ConfigCDNRetrieval(url, error)
        }
    }
    /**
     * Code 46 is raised when the WebView config cannot be built. Ads.WebViewConfig.DEFAULT is the
     * "{}" config meant for that case.
     */
    class ConfigInWebViewGeneratingFailed(error: Error) : Error(46, "WebView config cannot be made: ${error.message}", error) {
        companion object {
            fun from(error: Error) = ConfigInWebViewGeneratingFailed(error)
        }
    }
    class MarkersCreation(error: Error) : Error(47, "Markers cannot be made: ${error.message}", error) {
        companion object {
            fun from(error: Error) = MarkersCreation(error)
        }
    }
    // endregion

    // region Network
    class DownloadConnectionIsNull(url: String) : Error(50, "No connection for $url") {
        companion object {
            fun create(url: String) = DownloadConnectionIsNull(url)
        }
    }
    class DownloadFailed(url: String, reason: String) : Error(51, "Download of $url failed: $reason") {
        companion object {
            fun create(url: String, reason: String) = DownloadFailed(url, reason)
        }
    }
    /**
     * The HTTP status is in the message. For example, a 404 reads "answered HTTP 404".
     */
    class DownloadHTTPResponseNotOK(url: String, statusCode: Int) : Error(52, "Download of $url answered HTTP $statusCode") {
        companion object {
            fun create(url: String, statusCode: Int) = DownloadHTTPResponseNotOK(url, statusCode)
        }
    }
    class DownloadInputStreamIsNull(url: String) : Error(53, "No input stream for $url") {
        companion object {
            fun create(url: String) = DownloadInputStreamIsNull(url)
        }
    }
    class DownloadNoData(url: String) : Error(54, "No data from $url") {
        companion object {
            fun create(url: String) = DownloadNoData(url)
        }
    }
    class UploadConnectionIsNull(url: String) : Error(55, "No connection for $url") {
        companion object {
            fun create(url: String) = UploadConnectionIsNull(url)
        }
    }
    /**
     * type.name is the fully qualified class name, not the simple name used elsewhere in this
     * class.
     */
    class UploadConnectionUnexpectedType(url: String, type: Class<*>) : Error(56, "Connection for $url is a ${type.name}") {
        companion object {
            fun create(url: String, type: Class<*>) = UploadConnectionUnexpectedType(url, type)
        }
    }
    class UploadFailed(url: String, reason: String) : Error(57, "Upload to $url failed: $reason") {
        companion object {
            fun create(url: String, reason: String) = UploadFailed(url, reason)
        }
    }
    class UploadInputStreamIsNull(url: String) : Error(58, "No input stream for $url") {
        companion object {
            fun create(url: String) = UploadInputStreamIsNull(url)
        }
    }
    class UploadOutputStreamIsNull(url: String) : Error(59, "No output stream for $url") {
        companion object {
            fun create(url: String) = UploadOutputStreamIsNull(url)
        }
    }
    class ScanningScriptDownload(url: String, error: Error) : Error(60, "Scanning script from $url: ${error.message}", error) {
        companion object {
            fun from(url: String, error: Error) = ScanningScriptDownload(url, error)
        }
    }
    /**
     * The payload is accepted but kept out of the message. Only the inner error's text and its
     * cause are recorded.
     */
    class WerrorSubmissionFailed(payload: String, error: Error) : Error(61, "Werror from the WebView rejected: ${error.message}", error) {
        companion object {
            fun create(payload: String, error: Error) = WerrorSubmissionFailed(payload, error)
        }
    }
    /**
     * This kind has no cause, and the payload does not appear in the text.
     */
    class WerrorSubmissionFailedWrongId(payload: String) : Error(62, "Werror from the WebView of another instance") {
        companion object {
            fun create(payload: String) = WerrorSubmissionFailedWrongId(payload)
        }
    }
    // endregion

    // region Scanning
    object ScanningDisabled : Error(70, "Scanning is disabled")
    object ScanningNotAvailableUponAdReport : Error(71, "Scanning is not available for an ad report")
    object ScanningNotAvailableUponIntegration : Error(72, "Scanning is not available for this integration")
    object ScanningTargetExcluded : Error(73, "The scanning target is excluded")
    /**
     * Both memory values are Any? and print through string templates, so a missing value shows as
     * "null".
     */
    class ScanningDisabledDueToMemoryThreshold(deviceMemory: Any?, virtualMemory: Any?) :
        Error(74, "Scanning is disabled by memory thresholds (device $deviceMemory, virtual $virtualMemory)") {
        companion object {
            fun fromMemoryUsage(deviceMemory: Any?, virtualMemory: Any?) = ScanningDisabledDueToMemoryThreshold(deviceMemory, virtualMemory)
        }
    }
    class ScanningScriptIntegration(error: Error) : Error(75, "Scanning script integration failed: ${error.message}", error) {
        companion object {
            fun fromError(error: Error) = ScanningScriptIntegration(error)
        }
    }
    /**
     * The marker argument is not in the message. Only the index is.
     */
    class ScanningScriptTemplateFillCRMPRCSRC(index: Int, marker: Any?) : Error(76, "Scanning script template lacks marker $index") 
    object ScanningScriptTemplateFillNoIN : Error(77, "Scanning script template lacks its IN placeholder")
    object ScanningScriptTemplateFillNoSW : Error(78, "Scanning script template lacks its SW placeholder")
    /**
     * The message shows both placeholder ranges. For example, 10..20 and 15..25 overlap.
     */
    class ScanningScriptTemplateFillIndexes(inIndex: Int, inEnd: Int, swIndex: Int, swEnd: Int) :
        Error(79, "Scanning script template placeholders overlap ($inIndex..$inEnd, $swIndex..$swEnd)")
    /**
     * instance is the object itself, so it gives the same value as naming the object.
     */
    object ScanningScriptTemplateMissingUponCompilation : Error(80, "No scanning script template to compile") {
        val instance get() = this
    }
    object SubmitNativeAdDataApplicationContextNotAvailable : Error(81, "No application context for the native ad scan")
    /**
     * create and fromError are identical.
     */
    class SubmitNativeAdData(error: Error) : Error(82, "Native ad scan failed: ${error.message}", error) {
        companion object {
            fun create(error: Error) = SubmitNativeAdData(error)
            fun fromError(error: Error) = SubmitNativeAdData(error)
        }
    }
    class OneOffScanResultSubmissionFailed(payload: String, error: Error) : Error(83, "Scan result rejected: ${error.message}", error) {
        companion object {
            fun create(payload: String, error: Error) = OneOffScanResultSubmissionFailed(payload, error)
        }
    }
    class OneOffScanResultSubmissionFailedWrongId(payload: String) : Error(84, "Scan result of another instance") {
        companion object {
            fun create(payload: String) = OneOffScanResultSubmissionFailedWrongId(payload)
        }
    }
    /**
     * Only the URL is in the message. A null URL prints as "(null)".
     */
    class OneOffScanResultWebViewRenderProcessGone(url: String?, intendedVisibility: Boolean?, threshold: Int?) :
        Error(85, "The scanning WebView's render process is gone ($url)") {
        companion object {
            fun create(url: String?, intendedVisibility: Boolean?, threshold: Int?) = OneOffScanResultWebViewRenderProcessGone(url, intendedVisibility, threshold)
        }
    }
    class NativeAdDataFormWebViewContentString(error: Error) : Error(86, "Native ad page cannot be made: ${error.message}", error) {
        companion object {
            fun fromError(error: Error) = NativeAdDataFormWebViewContentString(error)
        }
    }
    class NativeAdFormNativeAdData(formatName: String, error: Error) : Error(87, "Native ad ($formatName) cannot be read: ${error.message}", error) {
        companion object {
            fun create(formatName: String, error: Error) = NativeAdFormNativeAdData(formatName, error)
        }
    }
    class NativeAdFormNativeAdDataItemOfUnexpectedType2(formatName: String, instance: String, error: Error) :
        Error(88, "Native ad ($formatName) $instance has an item of unexpected type: ${error.message}", error) {
        companion object {
            fun create(formatName: String, instance: String, error: Error) = NativeAdFormNativeAdDataItemOfUnexpectedType2(formatName, instance, error)
        }
    }
    // endregion

    // region Slot matching, detection and ad reports
    object SlotMatchingDisabled : Error(90, "Slot matching is disabled")
    /**
     * Code 91 is separate from 90, so the config can tag the ad reporter's case on its own.
     */
    object SlotMatchingDisabledForAdReporter : Error(91, "Slot matching is disabled for the ad reporter")
    class SlotNotMatchesGivenPlacementId(placementId: String) : Error(92, "No slot matches placement id $placementId") {
        companion object {
            fun fromPlacementId(placementId: String) = SlotNotMatchesGivenPlacementId(placementId)
        }
    }
    object DetectionObservingGetAdTypeNoNonEmptyValues : Error(93, "The ad type cannot be found")
    class DetectionObservingGetAdTypeMultipleNonEmptyValues(values: Any?) : Error(94, "Several ad types found: $values")
    class DetectionObservingGetAdType(error: Error) : Error(95, "The ad type cannot be read: ${error.message}", error)
    class DetectionReportSubmissionFailedWithError(payload: String, error: Error) :
        Error(96, "Detection report rejected: ${error.message}", error) {
        companion object {
            fun create(payload: String, error: Error) = DetectionReportSubmissionFailedWithError(payload, error)
        }
    }
    class DetectionReportSubmissionFailedWrongId(payload: String) : Error(97, "Detection report of another instance") {
        companion object {
            fun create(payload: String) = DetectionReportSubmissionFailedWrongId(payload)
        }
    }
    /**
     * Codes 98 to 101 are the ways an ad report run ends without success.
     */
    object ReportAdAlreadyReporting : Error(98, "An ad report is already running for this WebView")
    object ReportAdDisabled : Error(99, "Ad reports are disabled")
    object ReportAdNoCorrespondingWebViewFound : Error(100, "No WebView found for the ad report")
    object ReportAdTimedOut : Error(101, "The ad report timed out")
    object PostMessageInstanceMissing : Error(102, "A message came with no Lorvemex instance")
    object PostMessageWebViewMissing : Error(103, "A message came from a WebView that is gone")
    /**
     * Only the body's length is reported, not its content.
     */
    class PostMessageUnknownMessage(body: String) : Error(104, "Unknown message (${body.length} characters)") {
        companion object {
            fun create(body: String) = PostMessageUnknownMessage(body)
        }
    }
    // endregion

    // region Runtime and hooks
    class RuntimeInstanceAssertIsKindOfClass(instance: String, cls: String) : Error(110, "$instance is no $cls") {
        /**
         * Codes 110 to 117 and 131 to 132 describe reflective access to classes, methods and
         * fields. Their messages name the instance and member.
         */
        companion object {
            fun create(instance: String, cls: String) = RuntimeInstanceAssertIsKindOfClass(instance, cls)
        }
    }
    class RuntimeMethodGetNonNullable(instance: String, method: String, error: Error) :
        Error(111, "$method of $instance failed: ${error.message}", error) {
        companion object {
            fun create(instance: String, method: String, error: Error) = RuntimeMethodGetNonNullable(instance, method, error)
        }
    }
    class RuntimeMethodGetNonNullableValueIsMissing(instance: String, method: String, type: String) :
        Error(112, "$method of $instance gave no $type") {
        companion object {
            fun create(instance: String, method: String, type: String) = RuntimeMethodGetNonNullableValueIsMissing(instance, method, type)
        }
    }
    /**
     * These codes are out of declaration order: 118, 119, 131 and 132 sit before 113 to 117, and
     * 120 to 130 are the hook kinds. A new code must be checked against every kind, not only its
     * neighbours.
     */
    class RuntimeClassNotFound(name: String, reason: String) : Error(118, "Class $name cannot be found: $reason")
    class RuntimeMethodNotFound(cls: String, name: String, reason: String) : Error(119, "Method $name of $cls cannot be found: $reason")
    class RuntimeMethodCallException(instance: String, method: String, reason: String) : Error(131, "$method of $instance threw: $reason")
    class RuntimeMethodValueHasUnexpectedType(instance: String, method: String, valueClass: String, expected: String) :
        Error(132, "$method of $instance gave a $valueClass, not $expected")
    class RuntimeClassFieldsException(cls: String, reason: String) : Error(113, "Fields of $cls cannot be read: $reason")
    class RuntimeClassFieldNameSetAccessibleException(cls: String, name: String, field: String, reason: String) :
        Error(114, "Field $field of $cls ($name) cannot be made accessible: $reason")
    class RuntimeFieldGetException(instance: String, field: String, reason: String) : Error(115, "Field $field of $instance cannot be read: $reason")
    class RuntimeFieldGetInstanceBelongsToUnexpectedClass(instance: String, field: String, expected: String) :
        Error(116, "Field $field does not belong to $instance ($expected)")
    class RuntimeFieldGetValueHasUnexpectedType(instance: String, field: String, valueClass: String, value: String, expected: String) :
        Error(117, "Field $field of $instance holds a $valueClass, not $expected")
    /**
     * make returns the object itself. The same holds for Hook1, Hook5 and Hook6.
     */
    object Hook0 : Error(120, "The hook cannot be installed (0)") {
        fun make() = this
    }
    object Hook1 : Error(121, "The hook cannot be installed (1)") {
        fun make() = this
    }
    /**
     * A null message prints as "null" in the text.
     */
    class Hook4(message: String?) : Error(124, "The hook cannot be installed: $message") {
        companion object {
            fun make(message: String?) = Hook4(message)
        }
    }
    object Hook5 : Error(125, "The hook cannot be removed (5)") {
        fun make() = this
    }
    object Hook6 : Error(126, "The hook cannot be removed (6)") {
        fun make() = this
    }
    /**
     * Code 127 wraps the processing error as its cause, so reportTags includes both kinds.
     */
    class HookW1(error: Error) : Error(127, "Hooked content cannot be processed: ${error.message}", error) {
        companion object {
            fun fromError(error: Error) = HookW1(error)
        }
    }
    /**
     * Codes 128 to 130 are objects with no cause. Their tag is only their own name.
     */
    object HookLMissingInstance : Error(128, "The hook has no Lorvemex instance")
    object HookMissingStash : Error(129, "The hook has no stash")
    object HookUsingIncompleteInstance : Error(130, "The hook's Lorvemex instance is incomplete")
    // endregion
}
