/*
 * Picks one candidate from each weighted group using a caller-supplied roll, keeps the picks whose
 * include/exclude filters match the runtime environment, and layers their Settings over a common
 * base. The nested types are plain holders: WeightedCandidate and Filters describe the groups,
 * CdnEntry pairs a Settings with an optional PropertyId, and ResolvedConfig carries the outcome.
 * resolve is the only method; it validates every candidate name first, then selects, filters and
 * merges in group order, so the last matched group wins for any field it sets. A missing entry is
 * reported as Result.Failure.
 */
package com.lorvemex.android.sdk

import java.net.URL

/**
 * Resolves the effective Settings from the common settings plus weighted candidate groups whose
 * names are looked up in selections. Null additionalConfigs or selections are treated as empty.
 */
internal class ConfigResolver(
    val common: Settings,
    val additionalConfigs: List<List<WeightedCandidate>>?,
    val selections: Map<String, CdnEntry>?
) {

    /**
     * One option in a group, whose weight is its share of the group total. A null name is skipped
     * by the name check, and if picked it drops its whole group from the result.
     */
    internal class WeightedCandidate(val name: String?, val weight: Double, val filters: Filters?) {
        companion object
    }

    /**
     * Criteria passed to Environment.matches as an include or exclude condition; the no-argument
     * constructor leaves both fields null.
     */
    internal class Selection(val sdkVersionString: String?, val details: Info?) {
        constructor() : this(null, null)

        companion object
    }

    /**
     * Device and OS properties a Selection may carry; every field is nullable, and the no-argument
     * constructor sets all ten to null.
     */
    internal class Info(
        val manufacturer: String?,
        val model: String?,
        val versionCodename: String?,
        val versionIncremental: String?,
        val versionSDKInt: Int?,
        val versionRelease: String?,
        val utsSysname: String?,
        val utsMachine: String?,
        val utsRelease: String?,
        val utsVersion: String?
    ) {
        constructor() : this(null, null, null, null, null, null, null, null, null, null)

        companion object
    }

    /**
     * A candidate passes when include is null or matches, and exclude is null or does not match; a
     * candidate with no Filters at all passes unconditionally.
     */
    internal class Filters(val include: Selection?, val exclude: Selection?) {
        constructor() : this(null, null)

        companion object
    }

    /**
     * Every field is nullable because null means "not set" during merging: a later layer's null
     * keeps the earlier value instead of clearing it. No layer can reset a value set by common or
     * an earlier layer back to null.
     */
    internal class Settings(
        val metricsServer: URL?,
        val adReporterEnabled: Boolean?,
        val mergePolicy: ConfigSource?,
        val timeToLive: Dimension?,
        val initSamplingRate: Double?,
        val updateSamplingRate: Double?,
        val errorsTagsToReport: Set<Error.ErrorTag>?,
        val detectionObservingSubmitRate: Double?,
        val detectionObservingCallbackRate: Double?,
        val debugEnabled: Boolean?,
        val enableRate: Double?,
        val httpCachingEnabled: Boolean?,
        val environmentExclude: EnvironmentFilter?,
        val environmentInclude: EnvironmentFilter?,
        val environmentPolicy: EnvironmentPolicy?,
        val integrationEnabled: Boolean?,
        val findPreferByField: Boolean?,
        val findFallbackToAlternative: Boolean?,
        val integrationPreferByImported: Boolean?,
        val integrationFallbackToAlternative: Boolean?,
        val integrationImportedValues: IntArray?,
        val environmentSamplingRate: Double?,
        val scanningEnabled: Boolean?,
        val deviceMemoryThreshold: Limit?,
        val virtualMemoryThreshold: Limit?,
        val scanningScriptServer: URL?,
        val adProviders: JsonValue?,
        val webViewAdReporterEnabled: JsonValue?,
        val adReporterEndpoint: JsonValue?,
        val webViewDebugEnabled: JsonValue?,
        val webViewEnabled: JsonValue?,
        val webViewErrorsTagsToReport: JsonValue?,
        val exclusionScanningRules: JsonValue?,
        val passbackVariables: JsonValue?,
        val malwareScanningRules: JsonValue?,
        val autoCloseInterstitials: JsonValue?,
        val expandablesRate: JsonValue?,
        val creativeSamplingRate: JsonValue?,
        val webViewScanningEnabled: JsonValue?
    ) {
        companion object
    }

    /**
     * Looked up by candidate name in selections; a non-null source replaces the source carried so
     * far in the merge.
     */
    internal class CdnEntry(val source: PropertyId?, val settings: Settings) {
        companion object
    }

    /**
     * additionalConfigsSelected lists the names that survived filtering, in group order, which is
     * also the order in which they were layered.
     */
    internal class ResolvedConfig(
        val source: PropertyId?,
        val config: Settings,
        val additionalConfigsSelected: Array<String>
    )

    /**
     * roll scales each group's total weight; with a roll of 1 or more, no cumulative weight
     * exceeds the target, so every group falls back to its last option.
     */
    fun resolve(roll: Double, runtimeEnvironment: Environment): Result<ResolvedConfig, Error> {
        val additional = additionalConfigs ?: emptyList()
        val selections = selections ?: emptyMap()
        val selectedKeys = selections.keys
        // Every named candidate must have a matching entry in the selections map
        val missingName =
            additional.flatMap(List<WeightedCandidate>::toList).firstNotNullOfOrNull { candidate ->
                val name = candidate.name ?: return@firstNotNullOfOrNull null
                // Only non-null names reach this point; the first one without a key, in group
                // order, is reported.
                if (name in selectedKeys) return@firstNotNullOfOrNull null
                name
            }
        /**
         * The check spans all options, not just the ones that would be picked, so one unknown name
         * fails the resolution whatever the roll.
         */
        if (missingName != null) {
            return Result.Failure(
                Error.ConfigCDNResolutionMissingAdditionalConfig1.Companion.create(missingName)
            )
        }
        // Weighted pick per group; falls back to the last option when the roll exceeds all weights
        val candidates = additional.mapNotNull { options ->
            val totalWeight = options.sumOf { it.weight }
            // Example: with weights [1, 3] and roll 0.5, the total is 4 and the target is 2. A
            // cumulative weight of 1 is not above 2, but 4 is, so the second option is picked. A
            // roll of 0.2 gives a target of 0.8 and picks the first option.
            val target = roll * totalWeight
            options.fold(
                0.0 to null as WeightedCandidate?
            ) { (accumulated, selected), option ->
                if (selected != null) return@fold accumulated to selected
                // For a non-negative target, the strict less-than means this walk never chooses a
                // zero-weight option. With weights [0, 2] and roll 0, a target of 0 is not below
                // 0, so the second option wins. A group whose weights sum to zero falls back to
                // its last option.
                val updated = accumulated + option.weight
                if (target < updated) updated to option else updated to null
            }.second
                .let { it ?: options.lastOrNull() }
                ?.let { option -> (option.name ?: return@mapNotNull null) to option.filters }
        }
        /**
         * candidates holds at most one name per group. An empty group gives null from lastOrNull,
         * and a picked option with a null name returns null from mapNotNull, so both kinds of
         * group vanish here. Filtering preserves group order.
         */
        val matched = candidates.filter { (_, filters) ->
            if (filters == null) return@filter true
            val satisfiesIncludes =
                filters.include?.let { runtimeEnvironment.matches(it) }
                    ?: true
            // Exclude defaults to false, so a missing exclude never rejects; a candidate matching
            // both include and exclude is rejected.
            val satisfiesExcludes =
                filters.exclude?.let { runtimeEnvironment.matches(it) }
                    ?: false
            if (satisfiesIncludes && !satisfiesExcludes) return@filter true
            return@filter false
        }.map { (name) -> name }
        /**
         * This second lookup guards the non-null assertion in the merge below, and it reports the
         * second error variant rather than the first.
         */
        val missing = matched.firstNotNullOfOrNull { name ->
            if (selections[name] == null) return@firstNotNullOfOrNull Error.ConfigCDNResolutionMissingAdditionalConfig2.Companion.create(
                name
            )
            null
        }
        if (missing != null) {
            return Result.Failure(missing)
        }
        // Layer each selected config over the common settings; later non-null values win
        val merged = matched.map { name -> selections[name]!! }
            .fold(common to null as PropertyId?) { (baseSettings, baseSource), option ->
                val settings = option.settings
                // Each field takes the entry's value when non-null, otherwise the value
                // accumulated so far. Example: if common has debugEnabled true, the first entry
                // false and the second null, the result is false. The constructor has no default
                // values, so any field added to Settings must also be added here.
                Settings(
                    metricsServer = settings.metricsServer ?: baseSettings.metricsServer,
                    adReporterEnabled = settings.adReporterEnabled ?: baseSettings.adReporterEnabled,
                    mergePolicy = settings.mergePolicy ?: baseSettings.mergePolicy,
                    timeToLive = settings.timeToLive ?: baseSettings.timeToLive,
                    initSamplingRate = settings.initSamplingRate ?: baseSettings.initSamplingRate,
                    updateSamplingRate = settings.updateSamplingRate ?: baseSettings.updateSamplingRate,
                    errorsTagsToReport = settings.errorsTagsToReport ?: baseSettings.errorsTagsToReport,
                    detectionObservingSubmitRate = settings.detectionObservingSubmitRate ?: baseSettings.detectionObservingSubmitRate,
                    detectionObservingCallbackRate = settings.detectionObservingCallbackRate ?: baseSettings.detectionObservingCallbackRate,
                    debugEnabled = settings.debugEnabled ?: baseSettings.debugEnabled,
                    enableRate = settings.enableRate ?: baseSettings.enableRate,
                    httpCachingEnabled = settings.httpCachingEnabled ?: baseSettings.httpCachingEnabled,
                    environmentExclude = settings.environmentExclude ?: baseSettings.environmentExclude,
                    environmentInclude = settings.environmentInclude ?: baseSettings.environmentInclude,
                    environmentPolicy = settings.environmentPolicy ?: baseSettings.environmentPolicy,
                    integrationEnabled = settings.integrationEnabled ?: baseSettings.integrationEnabled,
                    findPreferByField = settings.findPreferByField ?: baseSettings.findPreferByField,
                    findFallbackToAlternative = settings.findFallbackToAlternative ?: baseSettings.findFallbackToAlternative,
                    integrationPreferByImported = settings.integrationPreferByImported ?: baseSettings.integrationPreferByImported,
                    integrationFallbackToAlternative = settings.integrationFallbackToAlternative ?: baseSettings.integrationFallbackToAlternative,
                    integrationImportedValues = settings.integrationImportedValues ?: baseSettings.integrationImportedValues,
                    environmentSamplingRate = settings.environmentSamplingRate ?: baseSettings.environmentSamplingRate,
                    scanningEnabled = settings.scanningEnabled ?: baseSettings.scanningEnabled,
                    deviceMemoryThreshold = settings.deviceMemoryThreshold ?: baseSettings.deviceMemoryThreshold,
                    virtualMemoryThreshold = settings.virtualMemoryThreshold ?: baseSettings.virtualMemoryThreshold,
                    scanningScriptServer = settings.scanningScriptServer ?: baseSettings.scanningScriptServer,
                    adProviders = settings.adProviders ?: baseSettings.adProviders,
                    webViewAdReporterEnabled = settings.webViewAdReporterEnabled ?: baseSettings.webViewAdReporterEnabled,
                    adReporterEndpoint = settings.adReporterEndpoint ?: baseSettings.adReporterEndpoint,
                    webViewDebugEnabled = settings.webViewDebugEnabled ?: baseSettings.webViewDebugEnabled,
                    webViewEnabled = settings.webViewEnabled ?: baseSettings.webViewEnabled,
                    webViewErrorsTagsToReport = settings.webViewErrorsTagsToReport ?: baseSettings.webViewErrorsTagsToReport,
                    exclusionScanningRules = settings.exclusionScanningRules ?: baseSettings.exclusionScanningRules,
                    passbackVariables = settings.passbackVariables ?: baseSettings.passbackVariables,
                    malwareScanningRules = settings.malwareScanningRules ?: baseSettings.malwareScanningRules,
                    autoCloseInterstitials = settings.autoCloseInterstitials ?: baseSettings.autoCloseInterstitials,
                    expandablesRate = settings.expandablesRate ?: baseSettings.expandablesRate,
                    creativeSamplingRate = settings.creativeSamplingRate ?: baseSettings.creativeSamplingRate,
                    webViewScanningEnabled = settings.webViewScanningEnabled ?: baseSettings.webViewScanningEnabled
                ) to (option.source ?: baseSource)
            }.let { (targetSettings, source) ->
                ResolvedConfig(source, targetSettings, matched.toTypedArray())
            }
        /**
         * source stays null unless some matched entry has one. With no matches, the result holds
         * the common instance itself and an empty name array.
         */
        return Result.Success(merged)
    }

    companion object
}
