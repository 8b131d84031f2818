package com.lorvemex.android.sdk

/**
 * Which side wins when both the app's settings and the remote config give a value
 * ("inApp.config.mergePolicy").
 */
internal enum class ConfigSource {
    /** The app's settings win; the remote config fills what they leave null. */
    InApp,
    /** The remote config wins; the app's settings fill what it leaves null. */
    Remote;

    companion object {
        fun <T> resolve(source: ConfigSource, user: T?, remote: T?): T? = when (source) {
            InApp -> user ?: remote
            Remote -> remote ?: user
        }

        fun decode(value: JsonValue.String, backtrace: Parser.Backtrace): ConfigSource =
            entries.firstOrNull { it.name.equals(value.string, ignoreCase = true) }
                ?: throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingUnknownValue(value.string))
    }
}

/** The remote config's name for the merge policy. */
internal typealias MergePolicy = ConfigSource

/**
 * How the include and exclude lists ("inApp.exclusion.environment.*") decide whether a target is
 * scanned: everything but the excluded ones, or nothing but the included ones.
 */
internal enum class EnvironmentPolicy {
    INCLUDE_ALL_EXCLUDE_PROVIDED,
    EXCLUDE_ALL_INCLUDE_PROVIDED;

    companion object {
        /** The default: with both lists empty, every target is scanned. */
        val DisallowIncludeExclude = INCLUDE_ALL_EXCLUDE_PROVIDED

        fun decode(value: JsonValue.String, backtrace: Parser.Backtrace): EnvironmentPolicy =
            entries.firstOrNull { it.name.replace("_", "").equals(value.string.replace("_", ""), ignoreCase = true) }
                ?: throw Error.ParserDecoding.create(value, backtrace, Error.ParserDecodingUnknownValue(value.string))
    }
}

/** The remote config's include/exclude lists. */
internal typealias TargetMatcher = EnvironmentFilter

/** What a failure is reported against: the config of the instance. */
internal typealias ReportingContext = ProtectionConfig

/** How often the config is fetched again (ProtectionConfig.refreshInterval). */
internal sealed class RefreshInterval {
    class Seconds(val value: Double) : RefreshInterval()
    object Disabled : RefreshInterval()
}
