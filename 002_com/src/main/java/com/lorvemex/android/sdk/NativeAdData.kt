/*
 * Wraps an ordered map of string or string-array values and turns it into a minimal HTML page. The
 * map is encoded to JSON by the shared parser, decoded as UTF-8 text, escaped for use inside a
 * script element, and assigned to a script variable. A failure at either the encode or the decode
 * step becomes a Failure built by NativeAdDataFormWebViewContentString.fromError.
 */
package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.Parser as ConfigCodec

class NativeAdData(private val data: LinkedHashMap<String, Value>) {
    sealed class Value {
        class StringValue(val data: String) : Value()
        class ArrayValue(val data: Array<String>) : Value()

        companion object {
            fun stringValue(data: String) = StringValue(data)
            fun arrayValue(data: Array<String>) = ArrayValue(data)
        }
    }

    companion object Encoder {
        fun toHtml(data: NativeAdData): Result<String, Error> {
            // Value is sealed, so this when covers every case. StringValue becomes a JsonString,
            // and ArrayValue becomes a JsonArray with one JsonString per element. mapValues keeps
            // the map's keys and replaces only the values.
            val encoded = ConfigCodec.parser.encode(data) { nativeAdDataValue ->
                JsonObject(
                    nativeAdDataValue.data.mapValues { pair ->
                        when (val value = pair.value) {
                            is Value.StringValue -> JsonString(value.data)
                            is Value.ArrayValue -> JsonArray(value.data.map { JsonString(it) }.toTypedArray())
                        }
                    }
                )
            }
            // The encoded form must be decoded as UTF-8 before it can be placed into the page.
            // Errors from both stages go through the same fromError factory.
            return when (encoded) {
                is Result.Success -> when (val decoded = ConfigCodec.parser.decodeUtf8(encoded.value)) {
                    is Result.Success -> {
                        // Keep "</" inside the data from closing the script element.
                        val content = decoded.value.replace("</", "<\\/")
                        // The JSON text is assigned to a script variable named a. For example, a
                        // value containing "</script>" is written as "<\/script>". JSON still
                        // reads this as the same string, because \/ is a valid escape.
                        Result.Success("<html><head></head><body><script>var a = $content</script></body></html>")
                    }
                    is Result.Failure -> Result.Failure(Error.NativeAdDataFormWebViewContentString.fromError(decoded.error))
                }
                is Result.Failure -> Result.Failure(Error.NativeAdDataFormWebViewContentString.fromError(encoded.error))
            }
        }
    }
}
