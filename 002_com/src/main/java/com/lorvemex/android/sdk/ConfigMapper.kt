/*
 * Converts between the SDK's Kotlin configuration, environment, error and issue-report types and
 * the JsonValue tree types (JsonObject, JsonString, JsonNumber, JsonBoolean, JsonArray, JsonNull),
 * in both directions. The encode methods build each object with buildMap and nest helpers where
 * needed: encodeConfig calls encodeExclusionRules for both environment filters. The decode methods
 * read a JsonObject's flat key map, check each JSON type, and build ConfigResolver.Settings,
 * ConfigResolver.Selection or EnvironmentFilter; decodeConfig calls decodeExclusionRules for
 * filters, and decodeSelection reuses decodeEnvironment. Every decode shares one
 * ConfigCodec.Backtrace whose path list is passed to enterField or enterFieldValue for each key
 * and trimmed with removeLastOrNull, and that same backtrace goes into every thrown decoding
 * error.
 */
package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.Parser as ConfigCodec
import java.net.MalformedURLException
import java.net.URL
import kotlin.math.max
import kotlin.math.min

/**
 * Stateless singleton: it holds no fields, so its methods depend only on their arguments and on
 * the Backtrace passed in.
 */
internal object ConfigMapper {

    /**
     * Emits the full in-app configuration as one JsonObject. Most entries are written even when
     * their value is a default: enum-like modes become JsonNumber, optional thresholds and the
     * time to live become JsonNull, and only integrationNames and the nested metrics options are
     * left out when null.
     */
    fun encodeConfig(from: ProtectionConfig): JsonObject = JsonObject(
        buildMap<String, JsonValue> {
            // The property id is written as its plain id string, not as a nested object.
            put("propertyId", JsonString(from.propertyId.id))
            // putBoolean takes the value first, then the map under construction (this inside
            // buildMap), then the key; keep that argument order when adding flags.
            putBoolean(from.enabled, this, "inAppEnabled")
            putBoolean(from.isInAppScanningEnabled, this, "inAppEnableHTTPCaching")
            // Fixed becomes its number and Auto becomes JsonNull; the when has no else branch, so
            // a new Dimension subtype will not compile until it gets a mapping here.
            put("inAppConfigTimeToLive", when (val timeToLive = from.inAppConfigTimeToLive) {
                is Dimension.Fixed -> JsonNumber(timeToLive.value)
                is Dimension.Auto -> JsonNull
            })
            putBoolean(from.isLoadTimeLimited, this, "inAppInitSamplingEnabled")
            putBoolean(from.isRenderTimeLimited, this, "inAppUpdateSamplingEnabled")
            putBoolean(from.isAnalyticsEnabled, this, "inAppAdReporterEnabled")
            // The reporting mode goes out as its rawValue widened to Double, because JsonNumber
            // holds a Double; for example, a rawValue of 2 is written as 2.0.
            put("inAppAdReporterMode", JsonNumber(from.reportingMode.rawValue.toDouble()))
            // Each tag contributes its value string, in the order the collection iterates;
            // toTypedArray plus the spread operator feed the list into JsonArray's vararg
            // constructor, and an empty collection gives an empty array.
            put("inAppErrorsTagsToReport", JsonArray(*from.inAppErrorsTagsToReport.map { JsonString(it.value) }.toTypedArray()))
            // Modes map to fixed codes: Disabled is 0, WithoutSlotMatching is 1, WithSlotMatching
            // is 2, each written as a Double (so WithSlotMatching becomes 2.0). The when is
            // exhaustive with no else, so a new mode fails to compile until it gets a code.
            put("inAppDetectionObservingMode", JsonNumber(when (from.detectionMode) {
                is DetectionObserving.Mode.Disabled -> 0u
                is DetectionObserving.Mode.WithoutSlotMatching -> 1u
                is DetectionObserving.Mode.WithSlotMatching -> 2u
            }.toDouble()))
            putBoolean(from.isBidsRequestLimited, this, "inAppDetectionObservingSamplingSubmitEnabled")
            putBoolean(from.isViewLimited, this, "inAppDetectionObservingSamplingCallbackEnabled")
            putBoolean(from.isCrashLimited, this, "inAppIntegrationEnabled")
            putBoolean(from.isClickLimited, this, "inAppIntegrationFindPreferByField")
            putBoolean(from.isNetworkLimited, this, "inAppIntegrationFindFallbackToAlternative")
            putBoolean(from.isCacheLimited, this, "inAppIntegrationIntegrationPreferByImported")
            putBoolean(from.isMemoryLimited, this, "inAppIntegrationIntegrationFallbackToAlternative")
            // Each integer is widened to Double, so 7 becomes 7.0; decodeConfig reads such arrays
            // back with toInt.
            put("inAppIntegrationIntegrationImportedValues", JsonArray(*from.integrationValues.map { JsonNumber(it.toDouble()) }.toTypedArray()))
            // The threshold is written as a JsonNumber as is, with no clamping or range check.
            put("inAppEnvironmentSamplingRateForNonNative", JsonNumber(from.samplingThreshold))
            putBoolean(from.isTimeoutEnabled, this, "inAppScanningEnabledForNonNative")
            put("inAppEnvironmentSamplingRateForNative", JsonNumber(from.viewabilityThreshold))
            putBoolean(from.isScanningLimited, this, "inAppScanningEnabledForNative")
            // Only Limit.NumberValue keeps its number; every other Limit case is written as
            // JsonNull.
            put("inAppScanningVirtualMemoryThreshold", when (val threshold = from.virtualMemoryThreshold) {
                is Limit.NumberValue -> JsonNumber(threshold.value)
                else -> JsonNull
            })
            put("inAppScanningDeviceMemoryThreshold", when (val threshold = from.deviceMemoryThreshold) {
                is Limit.NumberValue -> JsonNumber(threshold.value)
                else -> JsonNull
            })
            // Slot matching is written as its rawValue widened to Double, like the reporting mode
            // above.
            put("inAppSlotMatchingMode", JsonNumber(from.slotMatching.rawValue.toDouble()))
            // The environment policy goes out as its name string; EnvironmentPolicy.decode in
            // decodeConfig turns such a JsonString back into the policy.
            put("inAppExclusionEnvironmentPolicy", JsonString(from.environmentPolicy.name))
            // Both filters go through encodeExclusionRules, so each becomes an object holding a
            // urlRegexes array of pattern strings.
            put("inAppExclusionEnvironmentInclude", encodeExclusionRules(from.environmentInclude))
            put("inAppExclusionEnvironmentExclude", encodeExclusionRules(from.environmentExclude))
            // This flag is always written as false, whatever the input config holds.
            put("inAppDebugEnabled", JsonBoolean(false))
            // Server URLs are written with URL.toString(), which yields the full URL text that
            // decodeConfig can later parse with the URL constructor.
            put("endpointWerror", JsonString(from.errorReportingServer.toString()))
            // The key is added only when integrationNames is non-null; a non-null empty list still
            // writes an empty array.
            from.integrationNames?.let { names ->
                put("additionalCDNConfigsSelected", JsonArray(*names.map { JsonString(it) }.toTypedArray()))
            }
            put("configServer", JsonString(from.metricsServer.toString()))
            put("scanningScriptServer", JsonString(from.scanningScriptServer.toString()))
            // with makes the metrics config the receiver, so the unqualified names in this nested
            // object read from from.metricsConfig, not from the outer config.
            put("scanningScriptConfig", with(from.metricsConfig) {
                JsonObject(buildMap<String, JsonValue> {
                    put("metricsServer", JsonString(metricsServer.toString()))
                    // The sample rate is widened to Double for JsonNumber.
                    put("inAppDebugId", JsonNumber(sampleRate.toDouble()))
                    // These optional values are already JsonValue instances and are inserted
                    // unchanged; each key appears only when its value is non-null, so a null
                    // leaves the key out rather than writing JsonNull.
                    sampleWeight?.let { put("adProviders", it) }
                    timingLimit?.let { put("debugEnabled", it) }
                    counterBuckets?.let { put("forceBlockOnLoad", it) }
                    loadTimeLimit?.let { put("adReporterEnabled", it) }
                    renderTimeLimit?.let { put("adReporterEndpoint", it) }
                    errorLimit?.let { put("enabled", it) }
                    bidLimit?.let { put("errorsTagsToReport", it) }
                    viewLimit?.let { put("exclusionScanningRules", it) }
                    clickLimit?.let { put("passbackVariables", it) }
                    dropLimit?.let { put("malwareScanningRules", it) }
                    crashLimit?.let { put("autocloseInterstitials", it) }
                    networkLimit?.let { put("expandablesRate", it) }
                    cacheLimit?.let { put("creativeSamplingRate", it) }
                    memoryLimit?.let { put("scanningEnabled", it) }
                })
            })
        }
    )

    /**
     * Builds the environment object from the Android device info; the companion argument is not
     * read. decodeEnvironment reads the same key names back.
     */
    fun encodeEnvironment(companion: Environment.Companion, from: Environment): JsonObject = JsonObject(
        buildMap<String, JsonValue> {
            // The SDK version string is a fixed literal here and is not taken from the Environment
            // argument.
            put("sdkVersionString", JsonString("6.1.4"))
            // with makes from.android the receiver, so each bare name below is a property of the
            // Android info object.
            put("android", with(from.android) {
                JsonObject(buildMap<String, JsonValue> {
                    put("manufacturer", JsonString(manufacturer))
                    put("model", JsonString(model))
                    put("versionCodename", JsonString(versionCodename))
                    put("versionIncremental", JsonString(versionIncremental))
                    // The SDK level goes out as a Double; decodeEnvironment turns it back into an
                    // Int with toInt, so a whole number such as 34 comes back unchanged.
                    put("versionSDKInt", JsonNumber(versionSdkInt.toDouble()))
                    put("versionRelease", JsonString(versionRelease))
                    put("utsSysname", JsonString(sysname))
                    put("utsMachine", JsonString(machine))
                    put("utsRelease", JsonString(release))
                    put("utsVersion", JsonString(version))
                })
            })
        }
    )

    /**
     * Writes an error as a label plus its message JSON; the companion argument is not read.
     */
    fun encodeError(companion: Error.Companion, from: Error): JsonObject = JsonObject(
        buildMap<String, JsonValue> {
            put("label", JsonString(from.label))
            // messageJson is already a JsonValue and is inserted as is, so the message can be any
            // JSON shape.
            put("message", from.messageJson)
        }
    )

    /**
     * Serializes a filter as an object with a single urlRegexes key; decodeExclusionRules reads
     * that shape back and recompiles each string.
     */
    fun encodeExclusionRules(from: EnvironmentFilter): JsonObject = JsonObject(
        buildMap<String, JsonValue> {
            // Each regex contributes its pattern's toString() text in array order; an empty
            // urlRegexes gives an empty JSON array.
            put("urlRegexes", JsonArray(*from.urlRegexes.map { JsonString(it.pattern.toString()) }.toTypedArray()))
        }
    )

    /**
     * Writes an issue report: the three identity strings and submittedByWebsiteOwner are always
     * present, and each optional issue flag or detail appears only when it is non-null.
     */
    fun encodeIssueReport(companion: Ads.IssueReport.Companion, from: Ads.IssueReport): JsonObject = JsonObject(
        buildMap<String, JsonValue> {
            put("reporterEmail", JsonString(from.reporterEmail))
            put("sdkVersionString", JsonString(from.sdkVersionString))
            put("scanningScriptVersionString", JsonString(from.scanningScriptVersionString))
            // A null flag is left out entirely, while an explicit false is still written, so a
            // reader can tell not-answered apart from answered-no.
            from.issueTypeInBannerVideoOrSound?.let { putBoolean(it, this, "issueTypeInBannerVideoOrSound") }
            from.issueTypeOffensiveOrAdultContent?.let { putBoolean(it, this, "issueTypeOffensiveOrAdultContent") }
            from.issueTypeOverlapsPageContent?.let { putBoolean(it, this, "issueTypeOverlapsPageContent") }
            from.issueTypeCompetitiveAdvertiser?.let { putBoolean(it, this, "issueTypeCompetitiveAdvertiser") }
            from.issueTypeScamOrMisleadingClaim?.let { putBoolean(it, this, "issueTypeScamOrMisleadingClaim") }
            from.issueTypePerformanceOrBadUX?.let { putBoolean(it, this, "issueTypePerformanceOrBadUX") }
            from.issueTypeOther?.let { putBoolean(it, this, "issueTypeOther") }
            // Additional details are written only when present; an empty string is still written
            // as an empty JsonString.
            from.issueAdditionalDetails?.let { put("issueAdditionalDetails", JsonString(it)) }
            // This flag is non-optional and is always written, even when false.
            put("submittedByWebsiteOwner", JsonBoolean(from.submittedByWebsiteOwner))
        }
    )

    /**
     * Reads the remote settings object into ConfigResolver.Settings, one key at a time in a fixed
     * order. Each key is read only when enterField returns true, and otherwise its setting is
     * null. A key that is entered but absent, a value of the wrong JSON type, a bad URL or a
     * failing nested decode throws Error at once, so later keys are never read.
     */
    @Throws(Error::class)
    fun decodeConfig(from: JsonObject, backtrace: ConfigCodec.Backtrace): ConfigResolver.Settings {
        // Keys are literal dotted strings such as "global.servers.metrics" looked up in one flat
        // map; they are not split into nested objects.
        val fields = from.map
        // The first key passes backtrace.path straight to enterField, while every later key passes
        // leaveField(backtrace, backtrace); this ordering pattern repeats down the method.
        val metricsServer: URL? = if (enterField("global.servers.metrics", URL::class.java, backtrace.path, fields, "global.servers.metrics")) {
            // A missing key after enterField returned true throws FieldMissingAtLocation against
            // the whole object, since there is no value to point at.
            val value = fields["global.servers.metrics"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonString) {
                // A wrong type throws with the list of accepted JSON classes and the actual class;
                // here only JsonString is accepted, so a number or boolean fails.
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonString::class.java), value.javaClass))
            }
            // The string must parse as a URL; a MalformedURLException is wrapped in
            // ParserDecodingException together with the offending value and backtrace.
            try {
                URL(value.string)
            } catch (e: MalformedURLException) {
                throw Error.ParserDecodingException.create(value, backtrace, e)
            }
        } else null
        // Boolean settings accept only JsonBoolean; the string "true" or the number 1 throws a
        // type error instead of being converted.
        val adReporterEnabled: Boolean? = if (enterField("inApp.adReporter.enabled", Boolean::class.javaObjectType, leaveField(backtrace, backtrace), fields, "inApp.adReporter.enabled")) {
            val value = fields["inApp.adReporter.enabled"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonBoolean) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonBoolean::class.java), value.javaClass))
            }
            value.value
        } else null
        // After the JsonString check, MergePolicy.decode maps the string to a policy and may throw
        // its own decoding error.
        val mergePolicy: MergePolicy? = if (enterField("inApp.config.mergePolicy", MergePolicy::class.java, leaveField(backtrace, backtrace), fields, "inApp.config.mergePolicy")) {
            val value = fields["inApp.config.mergePolicy"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonString) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonString::class.java), value.javaClass))
            }
            MergePolicy.decode(value, backtrace)
        } else null
        // The time to live accepts JsonNull or a number, clamped to the range 300 through 3600:
        // 120 becomes 300.0, 900 stays 900.0, and 7200 becomes 3600.0.
        val timeToLive: Dimension? = if (enterField("inApp.config.timeToLive", Dimension::class.java, leaveField(backtrace, backtrace), fields, "inApp.config.timeToLive")) {
            val value = fields["inApp.config.timeToLive"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            // An explicit JsonNull gives Dimension.Auto, which differs from a missing key: an
            // entered but absent key throws, and a key that is not entered gives null.
            when (value) {
                is JsonNull -> Dimension.Auto
                // Clamp the time to live to [300, 3600].
                is JsonNumber -> Dimension.Fixed(min(3600.0, max(300.0, value.value)))
                else -> throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingTimeIntervalDecodingFailed)
            }
        } else null
        // Sampling rates are taken from the JsonNumber unchanged, with no clamping, unlike the
        // time to live above.
        val initSamplingRate: Double? = if (enterField("inApp.init.sampling.rate", Double::class.javaObjectType, leaveField(backtrace, backtrace), fields, "inApp.init.sampling.rate")) {
            val value = fields["inApp.init.sampling.rate"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonNumber) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonNumber::class.java), value.javaClass))
            }
            value.value
        } else null
        val updateSamplingRate: Double? = if (enterField("inApp.update.sampling.rate", Double::class.javaObjectType, leaveField(backtrace, backtrace), fields, "inApp.update.sampling.rate")) {
            val value = fields["inApp.update.sampling.rate"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonNumber) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonNumber::class.java), value.javaClass))
            }
            value.value
        } else null
        // The tag list must be a JsonArray whose every element is a JsonString; one bad element
        // aborts the whole decode.
        val errorsTagsToReport: Set<Error.ErrorTag>? = if (enterField("inApp.errors.tagsToReport", Set::class.java, leaveField(backtrace, backtrace), fields, "inApp.errors.tagsToReport")) {
            val value = fields["inApp.errors.tagsToReport"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonArray) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonArray::class.java), value.javaClass))
            }
            // elements is copied to a list before mapping, and toSet then drops duplicate tags, so
            // ["a","a"] yields a one-element set.
            value.elements.toList().map { element ->
                if (element !is JsonString) {
                    throw Error.ParserDecoding.create(element, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonString::class.java), element.javaClass))
                }
                // Error.ErrorTag.decode converts each string to a tag and may throw on an unknown
                // one, with the same backtrace.
                Error.ErrorTag.decode(element, backtrace)
            }.toSet()
        } else null
        val detectionObservingSubmitRate: Double? = if (enterField("inApp.detectionObserving.sampling.submit.rate", Double::class.javaObjectType, leaveField(backtrace, backtrace), fields, "inApp.detectionObserving.sampling.submit.rate")) {
            val value = fields["inApp.detectionObserving.sampling.submit.rate"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonNumber) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonNumber::class.java), value.javaClass))
            }
            value.value
        } else null
        val detectionObservingCallbackRate: Double? = if (enterField("inApp.detectionObserving.sampling.callback.rate", Double::class.javaObjectType, leaveField(backtrace, backtrace), fields, "inApp.detectionObserving.sampling.callback.rate")) {
            val value = fields["inApp.detectionObserving.sampling.callback.rate"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonNumber) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonNumber::class.java), value.javaClass))
            }
            value.value
        } else null
        // Read as a plain JsonBoolean like the other flags; null here means the key was not
        // entered.
        val debugEnabled: Boolean? = if (enterField("inApp.debug.enabled", Boolean::class.javaObjectType, leaveField(backtrace, backtrace), fields, "inApp.debug.enabled")) {
            val value = fields["inApp.debug.enabled"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonBoolean) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonBoolean::class.java), value.javaClass))
            }
            value.value
        } else null
        val enableRate: Double? = if (enterField("inApp.enable.rate", Double::class.javaObjectType, leaveField(backtrace, backtrace), fields, "inApp.enable.rate")) {
            val value = fields["inApp.enable.rate"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonNumber) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonNumber::class.java), value.javaClass))
            }
            value.value
        } else null
        val httpCachingEnabled: Boolean? = if (enterField("inApp.httpCaching.enable", Boolean::class.javaObjectType, leaveField(backtrace, backtrace), fields, "inApp.httpCaching.enable")) {
            val value = fields["inApp.httpCaching.enable"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonBoolean) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonBoolean::class.java), value.javaClass))
            }
            value.value
        } else null
        // A filter must be a JsonObject and is decoded by decodeExclusionRules, which requires a
        // urlRegexes array and compiles every pattern.
        val environmentExclude: EnvironmentFilter? = if (enterField("inApp.exclusion.environment.exclude", EnvironmentFilter::class.java, leaveField(backtrace, backtrace), fields, "inApp.exclusion.environment.exclude")) {
            val value = fields["inApp.exclusion.environment.exclude"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonObject) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonObject::class.java), value.javaClass))
            }
            decodeExclusionRules(value, backtrace)
        } else null
        val environmentInclude: EnvironmentFilter? = if (enterField("inApp.exclusion.environment.include", EnvironmentFilter::class.java, leaveField(backtrace, backtrace), fields, "inApp.exclusion.environment.include")) {
            val value = fields["inApp.exclusion.environment.include"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonObject) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonObject::class.java), value.javaClass))
            }
            decodeExclusionRules(value, backtrace)
        } else null
        // The policy string is converted by EnvironmentPolicy.decode, the inverse of the name
        // string encodeConfig writes.
        val environmentPolicy: EnvironmentPolicy? = if (enterField("inApp.exclusion.environment.policy", EnvironmentPolicy::class.java, leaveField(backtrace, backtrace), fields, "inApp.exclusion.environment.policy")) {
            val value = fields["inApp.exclusion.environment.policy"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonString) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonString::class.java), value.javaClass))
            }
            EnvironmentPolicy.decode(value, backtrace)
        } else null
        val integrationEnabled: Boolean? = if (enterField("inApp.integration.enabled", Boolean::class.javaObjectType, leaveField(backtrace, backtrace), fields, "inApp.integration.enabled")) {
            val value = fields["inApp.integration.enabled"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonBoolean) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonBoolean::class.java), value.javaClass))
            }
            value.value
        } else null
        val findPreferByField: Boolean? = if (enterField("inApp.integration.find.preferByField", Boolean::class.javaObjectType, leaveField(backtrace, backtrace), fields, "inApp.integration.find.preferByField")) {
            val value = fields["inApp.integration.find.preferByField"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonBoolean) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonBoolean::class.java), value.javaClass))
            }
            value.value
        } else null
        val findFallbackToAlternative: Boolean? = if (enterField("inApp.integration.find.fallbackToAlternative", Boolean::class.javaObjectType, leaveField(backtrace, backtrace), fields, "inApp.integration.find.fallbackToAlternative")) {
            val value = fields["inApp.integration.find.fallbackToAlternative"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonBoolean) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonBoolean::class.java), value.javaClass))
            }
            value.value
        } else null
        val integrationPreferByImported: Boolean? = if (enterField("inApp.integration.integration.preferByImported", Boolean::class.javaObjectType, leaveField(backtrace, backtrace), fields, "inApp.integration.integration.preferByImported")) {
            val value = fields["inApp.integration.integration.preferByImported"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonBoolean) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonBoolean::class.java), value.javaClass))
            }
            value.value
        } else null
        val integrationFallbackToAlternative: Boolean? = if (enterField("inApp.integration.integration.fallbackToAlternative", Boolean::class.javaObjectType, leaveField(backtrace, backtrace), fields, "inApp.integration.integration.fallbackToAlternative")) {
            val value = fields["inApp.integration.integration.fallbackToAlternative"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonBoolean) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonBoolean::class.java), value.javaClass))
            }
            value.value
        } else null
        // Imported values must be an array of numbers; any non-number element throws, and an empty
        // array gives an empty IntArray.
        val integrationImportedValues: IntArray? = if (enterField("inApp.integration.integration.importedValues", IntArray::class.java, leaveField(backtrace, backtrace), fields, "inApp.integration.integration.importedValues")) {
            val value = fields["inApp.integration.integration.importedValues"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonArray) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonArray::class.java), value.javaClass))
            }
            value.elements.toList().map { element ->
                if (element !is JsonNumber) {
                    throw Error.ParserDecoding.create(element, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonNumber::class.java), element.javaClass))
                }
                // toInt truncates toward zero and saturates: 2.9 gives 2, -1.5 gives -1, NaN gives
                // 0, and 1e12 gives Int.MAX_VALUE.
                element.value.toInt()
            }.toIntArray()
        } else null
        val environmentSamplingRate: Double? = if (enterField("inApp.sampling.environment.rate", Double::class.javaObjectType, leaveField(backtrace, backtrace), fields, "inApp.sampling.environment.rate")) {
            val value = fields["inApp.sampling.environment.rate"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonNumber) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonNumber::class.java), value.javaClass))
            }
            value.value
        } else null
        val scanningEnabled: Boolean? = if (enterField("inApp.scanning.enabled", Boolean::class.javaObjectType, leaveField(backtrace, backtrace), fields, "inApp.scanning.enabled")) {
            val value = fields["inApp.scanning.enabled"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonBoolean) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonBoolean::class.java), value.javaClass))
            }
            value.value
        } else null
        // A memory threshold accepts JsonNull, meaning Limit.Disabled, or a number wrapped in
        // Limit.Threshold; any other type throws with both accepted classes listed.
        val deviceMemoryThreshold: Limit? = if (enterField("inApp.scanning.memorythreshold.device.rate", Limit::class.java, leaveField(backtrace, backtrace), fields, "inApp.scanning.memorythreshold.device.rate")) {
            val value = fields["inApp.scanning.memorythreshold.device.rate"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            when (value) {
                is JsonNull -> Limit.Disabled
                is JsonNumber -> Limit.Threshold(value.value)
                else -> throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonNull::class.java, JsonNumber::class.java), value.javaClass))
            }
        } else null
        val virtualMemoryThreshold: Limit? = if (enterField("inApp.scanning.memorythreshold.virtual.rate", Limit::class.java, leaveField(backtrace, backtrace), fields, "inApp.scanning.memorythreshold.virtual.rate")) {
            val value = fields["inApp.scanning.memorythreshold.virtual.rate"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            when (value) {
                is JsonNull -> Limit.Disabled
                is JsonNumber -> Limit.Threshold(value.value)
                else -> throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonNull::class.java, JsonNumber::class.java), value.javaClass))
            }
        } else null
        // Parsed exactly like the metrics server URL, with a MalformedURLException wrapped in
        // ParserDecodingException.
        val scanningScriptServer: URL? = if (enterField("inApp.servers.scanning.script", URL::class.java, leaveField(backtrace, backtrace), fields, "inApp.servers.scanning.script")) {
            val value = fields["inApp.servers.scanning.script"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonString) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonString::class.java), value.javaClass))
            }
            try {
                URL(value.string)
            } catch (e: MalformedURLException) {
                throw Error.ParserDecodingException.create(value, backtrace, e)
            }
        } else null
        // The inWebView settings are kept as raw JsonValue with no type check, so any JSON shape
        // passes through to Settings unchanged.
        val adProviders: JsonValue? = if (enterField("inWebView.adProviders", JsonValue::class.java, leaveField(backtrace, backtrace), fields, "inWebView.adProviders")) {
            // A JSON null here is a JsonNull object, not a Kotlin null, so it is kept as the
            // value; only a truly absent key reaches the elvis throw.
            fields["inWebView.adProviders"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else null
        val webViewAdReporterEnabled: JsonValue? = if (enterField("inWebView.adReporter.enabled", JsonValue::class.java, leaveField(backtrace, backtrace), fields, "inWebView.adReporter.enabled")) {
            fields["inWebView.adReporter.enabled"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else null
        val adReporterEndpoint: JsonValue? = if (enterField("inWebView.adReporter.endpoint", JsonValue::class.java, leaveField(backtrace, backtrace), fields, "inWebView.adReporter.endpoint")) {
            fields["inWebView.adReporter.endpoint"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else null
        val webViewDebugEnabled: JsonValue? = if (enterField("inWebView.debug.enabled", JsonValue::class.java, leaveField(backtrace, backtrace), fields, "inWebView.debug.enabled")) {
            fields["inWebView.debug.enabled"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else null
        val webViewEnabled: JsonValue? = if (enterField("inWebView.enabled", JsonValue::class.java, leaveField(backtrace, backtrace), fields, "inWebView.enabled")) {
            fields["inWebView.enabled"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else null
        val webViewErrorsTagsToReport: JsonValue? = if (enterField("inWebView.errors.tagsToReport", JsonValue::class.java, leaveField(backtrace, backtrace), fields, "inWebView.errors.tagsToReport")) {
            fields["inWebView.errors.tagsToReport"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else null
        val exclusionScanningRules: JsonValue? = if (enterField("inWebView.exclusion.scanning.rules", JsonValue::class.java, leaveField(backtrace, backtrace), fields, "inWebView.exclusion.scanning.rules")) {
            fields["inWebView.exclusion.scanning.rules"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else null
        val passbackVariables: JsonValue? = if (enterField("inWebView.malware.passback.variables", JsonValue::class.java, leaveField(backtrace, backtrace), fields, "inWebView.malware.passback.variables")) {
            fields["inWebView.malware.passback.variables"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else null
        val malwareScanningRules: JsonValue? = if (enterField("inWebView.malware.scanning.rules", JsonValue::class.java, leaveField(backtrace, backtrace), fields, "inWebView.malware.scanning.rules")) {
            fields["inWebView.malware.scanning.rules"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else null
        val autoCloseInterstitials: JsonValue? = if (enterField("inWebView.mraid.autoCloseInterstitials", JsonValue::class.java, leaveField(backtrace, backtrace), fields, "inWebView.mraid.autoCloseInterstitials")) {
            fields["inWebView.mraid.autoCloseInterstitials"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else null
        val expandablesRate: JsonValue? = if (enterField("inWebView.expandables.rate", JsonValue::class.java, leaveField(backtrace, backtrace), fields, "inWebView.expandables.rate")) {
            fields["inWebView.expandables.rate"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else null
        val creativeSamplingRate: JsonValue? = if (enterField("inWebView.sampling.creative.rate", JsonValue::class.java, leaveField(backtrace, backtrace), fields, "inWebView.sampling.creative.rate")) {
            fields["inWebView.sampling.creative.rate"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else null
        val webViewScanningEnabled: JsonValue? = if (enterField("inWebView.scanning.enabled", JsonValue::class.java, leaveField(backtrace, backtrace), fields, "inWebView.scanning.enabled")) {
            fields["inWebView.scanning.enabled"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        } else null
        // One trim of the shared path after the last key; removeLastOrNull does nothing if the
        // path is already empty.
        backtrace.path.removeLastOrNull()
        // Arguments are positional, so this order must match the Settings constructor exactly;
        // swapping two values of the same type, such as two Booleans, would still compile.
        return ConfigResolver.Settings(
            metricsServer,
            adReporterEnabled,
            mergePolicy,
            timeToLive,
            initSamplingRate,
            updateSamplingRate,
            errorsTagsToReport,
            detectionObservingSubmitRate,
            detectionObservingCallbackRate,
            debugEnabled,
            enableRate,
            httpCachingEnabled,
            environmentExclude,
            environmentInclude,
            environmentPolicy,
            integrationEnabled,
            findPreferByField,
            findFallbackToAlternative,
            integrationPreferByImported,
            integrationFallbackToAlternative,
            integrationImportedValues,
            environmentSamplingRate,
            scanningEnabled,
            deviceMemoryThreshold,
            virtualMemoryThreshold,
            scanningScriptServer,
            adProviders,
            webViewAdReporterEnabled,
            adReporterEndpoint,
            webViewDebugEnabled,
            webViewEnabled,
            webViewErrorsTagsToReport,
            exclusionScanningRules,
            passbackVariables,
            malwareScanningRules,
            autoCloseInterstitials,
            expandablesRate,
            creativeSamplingRate,
            webViewScanningEnabled
        )
    }

    /**
     * Reads the environment object into ConfigResolver.Selection: an optional sdkVersionString and
     * an optional nested android object. Unlike decodeConfig, every key passes backtrace.path to
     * enterField and is followed by removeLastOrNull on that path, including each key inside the
     * android object.
     */
    @Throws(Error::class)
    fun decodeEnvironment(from: JsonObject, backtrace: ConfigCodec.Backtrace): ConfigResolver.Selection {
        val fields = from.map
        // The SDK version must be a JsonString when present; it is returned as text, not parsed
        // into version parts.
        val sdkVersionString: String? = if (enterField("sdkVersionString", String::class.java, backtrace.path, fields, "sdkVersionString")) {
            val value = fields["sdkVersionString"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonString) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonString::class.java), value.javaClass))
            }
            value.string
        } else null
        // Trims the shared path after the version key, keeping each enterField paired with one
        // removal.
        backtrace.path.removeLastOrNull()
        // Map lookup is case-sensitive: the key is spelled "android", as encodeEnvironment writes it.
        val android: ConfigResolver.Info? = if (enterField("android", ConfigResolver.Info::class.java, backtrace.path, fields, "android")) {
            // The android value must itself be a JsonObject; its fields are then read from that
            // inner map.
            val value = fields["android"]
                ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (value !is JsonObject) {
                throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonObject::class.java), value.javaClass))
            }
            val androidFields = value.map
            val manufacturer: String? = if (enterField("manufacturer", String::class.java, backtrace.path, androidFields, "manufacturer")) {
                val field = androidFields["manufacturer"]
                    ?: throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                if (field !is JsonString) {
                    throw Error.ParserDecoding.create(field, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonString::class.java), field.javaClass))
                }
                field.string
            } else null
            backtrace.path.removeLastOrNull()
            val model: String? = if (enterField("model", String::class.java, backtrace.path, androidFields, "model")) {
                val field = androidFields["model"]
                    ?: throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                if (field !is JsonString) {
                    throw Error.ParserDecoding.create(field, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonString::class.java), field.javaClass))
                }
                field.string
            } else null
            backtrace.path.removeLastOrNull()
            val versionCodename: String? = if (enterField("versionCodename", String::class.java, backtrace.path, androidFields, "versionCodename")) {
                val field = androidFields["versionCodename"]
                    ?: throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                if (field !is JsonString) {
                    throw Error.ParserDecoding.create(field, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonString::class.java), field.javaClass))
                }
                field.string
            } else null
            backtrace.path.removeLastOrNull()
            val versionIncremental: String? = if (enterField("versionIncremental", String::class.java, backtrace.path, androidFields, "versionIncremental")) {
                val field = androidFields["versionIncremental"]
                    ?: throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                if (field !is JsonString) {
                    throw Error.ParserDecoding.create(field, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonString::class.java), field.javaClass))
                }
                field.string
            } else null
            backtrace.path.removeLastOrNull()
            // The SDK level must be a JsonNumber and is truncated with toInt, so 33.7 becomes 33.
            val versionSdkInt: Int? = if (enterField("versionSDKInt", Int::class.javaObjectType, backtrace.path, androidFields, "versionSDKInt")) {
                val field = androidFields["versionSDKInt"]
                    ?: throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                if (field !is JsonNumber) {
                    throw Error.ParserDecoding.create(field, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonNumber::class.java), field.javaClass))
                }
                field.value.toInt()
            } else null
            backtrace.path.removeLastOrNull()
            val versionRelease: String? = if (enterField("versionRelease", String::class.java, backtrace.path, androidFields, "versionRelease")) {
                val field = androidFields["versionRelease"]
                    ?: throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                if (field !is JsonString) {
                    throw Error.ParserDecoding.create(field, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonString::class.java), field.javaClass))
                }
                field.string
            } else null
            backtrace.path.removeLastOrNull()
            val utsSysname: String? = if (enterField("utsSysname", String::class.java, backtrace.path, androidFields, "utsSysname")) {
                val field = androidFields["utsSysname"]
                    ?: throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                if (field !is JsonString) {
                    throw Error.ParserDecoding.create(field, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonString::class.java), field.javaClass))
                }
                field.string
            } else null
            backtrace.path.removeLastOrNull()
            val utsMachine: String? = if (enterField("utsMachine", String::class.java, backtrace.path, androidFields, "utsMachine")) {
                val field = androidFields["utsMachine"]
                    ?: throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                if (field !is JsonString) {
                    throw Error.ParserDecoding.create(field, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonString::class.java), field.javaClass))
                }
                field.string
            } else null
            backtrace.path.removeLastOrNull()
            val utsRelease: String? = if (enterField("utsRelease", String::class.java, backtrace.path, androidFields, "utsRelease")) {
                val field = androidFields["utsRelease"]
                    ?: throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                if (field !is JsonString) {
                    throw Error.ParserDecoding.create(field, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonString::class.java), field.javaClass))
                }
                field.string
            } else null
            backtrace.path.removeLastOrNull()
            val utsVersion: String? = if (enterField("utsVersion", String::class.java, backtrace.path, androidFields, "utsVersion")) {
                val field = androidFields["utsVersion"]
                    ?: throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                if (field !is JsonString) {
                    throw Error.ParserDecoding.create(field, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonString::class.java), field.javaClass))
                }
                field.string
            } else null
            backtrace.path.removeLastOrNull()
            // Each Info part stays null when its key was not entered, so a partial android object
            // still yields an Info.
            ConfigResolver.Info(
                manufacturer,
                model,
                versionCodename,
                versionIncremental,
                versionSdkInt,
                versionRelease,
                utsSysname,
                utsMachine,
                utsRelease,
                utsVersion
            )
        } else null
        // Trims the path after the android key, matching the per-key trims made inside the object.
        backtrace.path.removeLastOrNull()
        // Either part of the Selection is null when its key was not entered, so an empty object
        // gives a Selection with both null.
        return ConfigResolver.Selection(sdkVersionString, android)
    }

    /** A filter's include or exclude selection has the form of an environment. */
    @Throws(Error::class)
    fun decodeSelection(from: JsonObject, backtrace: ConfigCodec.Backtrace): ConfigResolver.Selection = decodeEnvironment(from, backtrace)

    /**
     * Rebuilds an EnvironmentFilter from the shape encodeExclusionRules writes. The urlRegexes key
     * is required, must be an array of strings, and each string must compile; the first failure
     * throws and no partial filter is returned.
     */
    @Throws(Error::class)
    fun decodeExclusionRules(from: JsonObject, backtrace: ConfigCodec.Backtrace): EnvironmentFilter {
        val fields = from.map
        // enterFieldValue returns the field's value or null, so a null result is reported as a
        // missing field; the key cannot be skipped the way enterField allows.
        val value = enterFieldValue("urlRegexes", Array<EnvironmentFilter.UrlRegex>::class.java, backtrace.path, fields, "urlRegexes")
            ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        if (value !is JsonArray) {
            throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonArray::class.java), value.javaClass))
        }
        // Elements are checked in order, so the error names the first non-string element; an empty
        // array gives a filter with no regexes.
        val urlRegexes = value.elements.toList().map { element ->
            if (element !is JsonString) {
                throw Error.ParserDecoding.create(element, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonString::class.java), element.javaClass))
            }
            // compilePattern returns a Result instead of throwing, and a Failure is rethrown as
            // ParserDecoding carrying the element and the compiler's own error.
            when (val result = ConfigCodec.compilePattern(element.string)) {
                is Result.Success -> EnvironmentFilter.UrlRegex(result.value)
                is Result.Failure -> throw Error.ParserDecoding.create(element, backtrace, result.error)
            }
        }.toTypedArray()
        // One trim of the shared path after the single key, matching the enterFieldValue call
        // above.
        backtrace.path.removeLastOrNull()
        // The compiled regexes keep the array's order, the same order encodeExclusionRules writes
        // them back out.
        return EnvironmentFilter(urlRegexes)
    }
}
