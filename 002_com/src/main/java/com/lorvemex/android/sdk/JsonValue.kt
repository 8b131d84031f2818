/*
 * Models a JSON tree as a sealed set of node classes and converts it to and from text with
 * org.json. Encoding walks down the tree through writeTo, where each node writes itself into one
 * shared JSONStringer and encode turns any JSONException into an Error. toJson starts that walk
 * for containers and renders scalars directly. Decoding runs the other way: parse lets JSONTokener
 * read a value, and wrap converts the org.json objects it returns into nodes recursively. Failures
 * travel as Result values rather than thrown exceptions.
 */
package com.lorvemex.android.sdk

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONStringer
import org.json.JSONTokener

internal sealed class JsonValue {

    /**
     * Appends this node to stringer, which must be at a point where a value may follow (top level,
     * inside an array, or right after a key), and returns the first encoding error met.
     */
    abstract fun writeTo(stringer: JSONStringer): Result<Unit, Error>

    object Null: JsonValue() {
        override fun writeTo(stringer: JSONStringer): Result<Unit, Error> =
            encode { stringer.value(null) }.toResult()
    }
    class Boolean(val value: kotlin.Boolean): JsonValue() {
        override fun writeTo(stringer: JSONStringer): Result<Unit, Error> =
            encode { stringer.value(value) }.toResult()
    }
    class Number(val value: Double): JsonValue() {
        /**
         * Non-finite values such as NaN make JSONStringer throw, and encode reports that as a
         * failure.
         */
        override fun writeTo(stringer: JSONStringer): Result<Unit, Error> =
            encode { stringer.value(value) }.toResult()
    }
    class String(val string: kotlin.String): JsonValue() {
        val value get() = string
        override fun writeTo(stringer: JSONStringer): Result<Unit, Error> =
            encode { stringer.value(string) }.toResult()
    }
    class Array(val array: kotlin.Array<JsonValue>): JsonValue() {
        val elements get() = array

        companion object {
            /**
             * Lets callers write Array(a, b, c) without building a kotlin.Array first; the spread
             * copies the arguments into a new array.
             */
            operator fun invoke(vararg elements: JsonValue) = Array(arrayOf(*elements))
        }
        override fun writeTo(stringer: JSONStringer): Result<Unit, Error> {
            encode { stringer.array() }?.let { return Result.Failure(it) }
            var error: Error? = null
            for (element in array) {
                val result = element.writeTo(stringer)
                if (result is Result.Failure) {
                    error = result.error
                    break
                }
            }
            // The array is closed even after a nested error; the nested error is reported first.
            val endError = encode { stringer.endArray() }
            return (error ?: endError).toResult()
        }
    }
    class Record(val map: Map<kotlin.String, JsonValue>): JsonValue() {
        override fun writeTo(stringer: JSONStringer): Result<Unit, Error> {
            encode { stringer.`object`() }?.let { return Result.Failure(it) }
            var error: Error? = null
            for ((key, value) in map) {
                // The value is still written when the key fails, but the key error wins. The loop
                // stops at the first pair with any error, so for {a: 1, b: NaN} the pair a is
                // written and b ends the loop.
                val keyError = encode { stringer.key(key) }
                val valueResult = value.writeTo(stringer)
                error = keyError ?: when (valueResult) {
                    is Result.Success -> null
                    is Result.Failure -> valueResult.error
                }
                if (error != null) {
                    break
                }
            }
            // The object is closed even after a nested error; the nested error is reported first.
            val endError = encode { stringer.endObject() }
            return (error ?: endError).toResult()
        }
    }

    /**
     * Scalars are rendered from their fields without a stringer, so JsonString("hi") gives hi
     * rather than "hi"; only containers go through writeTo.
     */
    fun toJson(): Result<kotlin.String, Error> = when (this) {
        is JsonNull -> Result.Success("null")
        is JsonBoolean -> Result.Success(value.toString())
        is JsonNumber -> Result.Success(value.toString())
        is JsonString -> Result.Success(string)
        is JsonArray, is JsonObject -> {
            val stringer = JSONStringer()
            when (val result = writeTo(stringer)) {
                is Result.Success -> Result.Success(stringer.toString())
                is Result.Failure -> Result.Failure(result.error)
            }
        }
    }

    /**
     * Runs one JSONStringer call and returns null on success. A JSONException becomes an encoding
     * error that names this node, which lets callers combine results with ?:.
     */
    protected fun encode(block: () -> Unit): Error? =
        try {
            block()
            null
        } catch (exception: JSONException) {
            Error.ParserEncodingJSONException(this, exception)
        }

    protected fun Error?.toResult(): Result<Unit, Error> =
        if (this == null) Result.Success(Unit) else Result.Failure(this)

    companion object JsonConverter {
        val NULL = JsonNull

        // The nodes are named as the decoders read them (JSON.Record, JSON.String, ...); the encoders
        // build them under these names (JsonValue.JsonObject(...)), and JsonNames.kt gives the
        // unqualified type names (JsonObject, JsonString, ...).
        fun JsonObject(map: Map<kotlin.String, JsonValue>) = Record(map)
        fun Object(map: Map<kotlin.String, JsonValue>) = Record(map)
        fun JsonString(string: kotlin.String) = String(string)
        fun JsonNumber(value: Double) = Number(value)
        // Ints are stored as Double like every other number, so 3 becomes 3.0.
        fun JsonInt(value: Int): JsonValue = Number(value.toDouble())
        fun JsonBoolean(value: kotlin.Boolean) = Boolean(value)
        fun JsonArray(array: kotlin.Array<JsonValue>) = Array(array)
        val JsonNull get() = Null

        fun wrap(o: Any?): JsonValue = when (o) {
            is JSONObject -> JsonObject(
                mutableMapOf<kotlin.String, JsonValue>().apply {
                    // A key whose get throws is kept with the null node rather than dropped.
                    o.keys().forEach {
                        this[it] = wrap(
                            try { o.get(it) } catch (exception: JSONException) { null }
                        )
                    }
                }
            )
            is JSONArray -> JsonArray(
                (0 until o.length()).map {
                    wrap(
                        try { o.get(it) } catch (exception: JSONException) { null }
                    )
                }.toTypedArray()
            )
            is kotlin.String -> JsonString(o)
            is kotlin.Boolean -> JsonBoolean(o)
            is Int -> JsonNumber(o.toDouble())
            is Long -> JsonNumber(o.toDouble())
            is Double -> JsonNumber(o)
            JSONObject.NULL -> NULL
            else -> NULL
        }

        // JSONTokener reads one value. A JSONException becomes a decoding error that carries the
        // whole input, and whatever was read is passed through wrap.
        fun parse(jsonString: kotlin.String): Result<JsonValue, Error> {
            val tokener = JSONTokener(jsonString)
            val value = try {
                tokener.nextValue()
            } catch (exception: JSONException) {
                return Result.Failure(Error.ParserDecodingPlainJSONStringException(jsonString, exception))
            }
            return Result.Success(wrap(value))
        }
    }

}
