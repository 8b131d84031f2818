package com.lorvemex.android.sdk

/**
 * The prefixes of the messages the scanning script posts through WebView_Interface, as the
 * markers made them (ConfigHolder.Seed.MessageKeys): a scan message carries a werror, a status
 * message the result of a one-off (native ad) scan, a log message a detection report.
 */
internal object Protocol {
    class Prefixes {
        fun scanPrefix() = ConfigHolder.Seed.MessageKeys.werrorPrefix
        fun scanPrefixLength() = ConfigHolder.Seed.MessageKeys.werrorPrefixLength
        fun statusPrefix() = ConfigHolder.Seed.MessageKeys.oneOffPrefix
        fun statusPrefixLength() = ConfigHolder.Seed.MessageKeys.oneOffPrefixLength
        fun logPrefix() = ConfigHolder.Seed.MessageKeys.detectionPrefix
        fun logPrefixLength() = ConfigHolder.Seed.MessageKeys.detectionPrefixLength

        companion object {
            val instance = Prefixes()
        }
    }
}

/** The prefix of the script's debug messages, which are accepted and dropped. */
internal object SeedPrefix {
    fun text() = DebugKeys.debugPrefix
    fun length() = DebugKeys.debugPrefixLength
}

/** The payload of a detection report, as the report to upload wraps it. */
internal object Payloads {
    fun wrap(payload: String, key: String): Map<String, JsonValue> = mapOf(key to JsonValue.JsonString(payload))
}

/** The keys of the JavaScript bridge object, as the markers made them. */
internal object ScriptBridge {
    object Keys {
        fun interfaceToNativeKey() = ConfigHolder.Seed.MessageKeys.interfaceToNativeKey
        fun postMessageKey() = ConfigHolder.Seed.MessageKeys.postMessageKey
        fun randomKey() = ConfigHolder.Seed.MessageKeys.randomKey
    }
}
