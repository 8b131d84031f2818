/*
 * Wraps JSON, UTF-8, Base64, SHA-256 and regex operations so that each returns a Result carrying
 * an SDK error instead of throwing. Decoding runs bytes to UTF-8 text, then to a JsonValue through
 * JsonValue.JsonConverter.parse, then through a Converter to a Record, and finally into the
 * caller's function. Encoding goes the other way, from a caller-built Record to JSON text to UTF-8
 * bytes. During one decode, Backtrace carries the value being decoded and a mutable key path. The
 * short-named companion members forward to the working functions.
 */
package com.lorvemex.android.sdk

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.regex.Pattern

internal class Parser {

    // Decoding context: the JSON value being decoded.
    class Backtrace(root: JsonValue) {

        /**
         * In parseAndApply, the converter's backtrace is rooted at the raw parse result, while the
         * caller's function gets a new one rooted at the cast object.
         */
        val root = root

        private val backtrace = ArrayList<Any>()

        // The keys of the fields being decoded, outermost first; decoders push and pop them.
        val path: ArrayList<Any> get() = backtrace
        /**
         * Both path and entries return the same backing list, so a key pushed through one is
         * visible through the other.
         */
        val entries: ArrayList<Any> get() = backtrace

    }

    class ParserDescription(val description: String, val classOut: Class<*>)

    /**
     * Declared as a fun interface so that a lambda can be passed directly, as decode does with
     * safeCast.
     */
    fun interface Converter<TypeFrom, TypeTo> {
        fun convert(value: TypeFrom, backtrace: Backtrace): TypeTo
    }

    companion object {

        // The names the codec's callers use for this companion and its members.
        val parser get() = this

        fun compilePattern(regexPattern: String) = compileRegex(regexPattern)

        fun <T> encodeToBytes(value: T, serializer: (T) -> JsonValue.Record) = encode(value, serializer)

        internal fun bytesToString(data: ByteArray) = decodeUtf8(data)

        /** Decodes JSON bytes whose root must be an object, then runs function on it. */
        internal fun <T> decode(data: ByteArray, function: (JsonValue.Record, Backtrace) -> T): Result<T, Error.ParserDecodingJSONData> =
            parseAndApply(data, function) { value, backtrace -> safeCast(value, backtrace) }

        /** Hex SHA-256 of the UTF-8 text. */
        fun hash(text: String): Result<String, Error> =
            try {
                // Each digest byte is formatted as two lowercase hex digits, and negative bytes
                // print unsigned, so -1 gives "ff" and 10 gives "0a". A 32-byte digest always
                // yields 64 characters.
                Result.Success(MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) })
            } catch (e: Throwable) {
                // Any throwable, including a missing SHA-256 provider, becomes an Unexpected
                // failure rather than escaping.
                Result.Failure(Error.Unexpected.fromThrowable(e))
            }

        // Casts the value to T or throws a decoding error naming the expected and actual types.
        internal inline fun <reified T : Any> safeCast(value: Any, backtrace: Backtrace): T =
            value as? T ?: throw Error.ParserDecoding(
                value, backtrace,
                Error.ParserDecodingJSONTypeUnexpected(arrayOf(T::class.java), value::class.java)
            )

        internal fun <T> parseAndApply(data: ByteArray,
                                       function: (JsonValue.Record, Backtrace) -> T,
                                       converter: Converter<JsonValue, JsonValue.Record>): Result<T, Error.ParserDecodingJSONData> {
            // There are three stages: UTF-8 decoding, JSON parsing, and conversion plus the
            // caller's function. A failure at any stage is wrapped in ParserDecodingJSONData, and
            // later stages are skipped.
            return when (val utf8 = decodeUtf8(data)) {
                is Result.Success -> when (val parsed = JsonValue.JsonConverter.parse(utf8.value)) {
                    is Result.Success -> {
                        val rawJson = parsed.value
                        val backtrace = Backtrace(rawJson)
                        // Only SDK errors become failures; any other throwable is rethrown.
                        val applied: Result<T, Error> = try {
                            val jsonObject = converter.convert(rawJson, backtrace)
                            // A fresh Backtrace is created, so any keys the converter pushed do
                            // not leak into the caller's path.
                            Result.Success(function(jsonObject, Backtrace(jsonObject)))
                        } catch (e: Throwable) {
                            Result.Failure(e as? Error ?: throw e)
                        }
                        // This step widens the generic Error caught above into the single error
                        // type that the signature promises.
                        when (applied) {
                            is Result.Success -> Result.Success(applied.value)
                            is Result.Failure -> Result.Failure(Error.ParserDecodingJSONData(applied.error))
                        }
                    }
                    is Result.Failure -> Result.Failure(Error.ParserDecodingJSONData(parsed.error))
                }
                is Result.Failure -> Result.Failure(Error.ParserDecodingJSONData(utf8.error))
            }
        }

        fun <T> encode(
            value: T, encode: (T) -> JsonValue.Record
        ): Result<ByteArray, Error.ParserEncodingJSONData> {
            // The serializer lambda runs outside any try, so an exception it throws reaches the
            // caller; only toJson and UTF-8 failures become Results.
            return when (val json = encode(value).toJson()) {
                is Result.Success -> when (val bytes = json.value.stringToUtf8Bytes()) {
                    is Result.Success -> Result.Success(bytes.value)
                    is Result.Failure -> Result.Failure(Error.ParserEncodingJSONData(bytes.error))
                }
                is Result.Failure -> Result.Failure(Error.ParserEncodingJSONData(json.error))
            }
        }

        internal fun decodeBase64(payload: String) : Result<ByteArray, Error.ParserBase64StringToDataFailed> =
            try {
                // With NO_WRAP, no line breaks are expected. Malformed input makes Base64.decode
                // throw, and the failure keeps the offending payload.
                Result.Success(Base64.decode(payload, Base64.NO_WRAP))
            } catch (e: Throwable) {
                Result.Failure(Error.ParserBase64StringToDataFailed(payload))
            }

        internal fun encodeBase64(data: ByteArray) : Result<ByteArray, Error.ParserDataToBase64DataFailed> =
            try {
                // This returns the Base64 text as ASCII bytes rather than a String, with no line
                // breaks.
                Result.Success(Base64.encode(data, Base64.NO_WRAP))
            } catch (e: Throwable) {
                Result.Failure(Error.ParserDataToBase64DataFailed(e.message ?: ""))
            }

        internal fun decodeUtf8(data: ByteArray) : Result<String, Error.ParserDataToUTF8StringFailed> =
            try {
                Result.Success(String(data, StandardCharsets.UTF_8))
            } catch (e: Throwable) {
                // The undecodable bytes are attached to the error as Base64 text; if that encoding
                // itself fails, the field is left blank.
                val base64 = when (val encoded = data.bytesToBase64String()) {
                    is Result.Success -> encoded.value
                    is Result.Failure -> ""
                }
                Result.Failure(Error.ParserDataToUTF8StringFailed(base64, e.message ?: ""))
            }

        internal fun stringToBase64String(string: String) : Result<String, Error> =
            when (val bytes = string.stringToUtf8Bytes()) {
                is Result.Success -> bytes.value.bytesToBase64String()
                is Result.Failure -> Result.Failure(bytes.error)
            }

        fun compileRegex(regexPattern: String) : Result<Pattern, Error.ParserRegexCreationFailedException> =
            try {
                Result.Success(Pattern.compile(regexPattern))
            } catch (e: Throwable) {
                // A syntax error in the pattern is turned into a failure that keeps both the
                // pattern and the exception message.
                Result.Failure(Error.ParserRegexCreationFailedException(regexPattern, e.message ?: ""))
            }

        private fun String.stringToUtf8Bytes() : Result<ByteArray, Error.ParserStringToUTF8DataFailed> =
            try {
                Result.Success(toByteArray(Charsets.UTF_8))
            } catch (e: Throwable) {
                Result.Failure(Error.ParserStringToUTF8DataFailed(this, e.message ?: ""))
            }

        private fun ByteArray.bytesToBase64String() : Result<String, Error.ParserDataToBase64StringFailed> =
            try {
                // NO_WRAP keeps the output on one line, with no trailing newline.
                Result.Success(Base64.encodeToString(this, Base64.NO_WRAP))
            } catch (e: Throwable) {
                Result.Failure(Error.ParserDataToBase64StringFailed(e.message ?: ""))
            }
    }
}
