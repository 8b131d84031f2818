package com.lorvemex.android.sdk

/*
 * The short names the config decoders and encoders use for JsonValue's nodes and the parser's
 * backtrace, and the field steps of the decoders: reading a field pushes its key onto the
 * backtrace path (the decoder pops it once the field is handled).
 */
internal typealias JsonObject = JsonValue.Record
internal typealias JsonString = JsonValue.String
internal typealias JsonNumber = JsonValue.Number
internal typealias JsonBoolean = JsonValue.Boolean
internal typealias JsonArray = JsonValue.Array
internal typealias JsonNull = JsonValue.Null
internal typealias Backtrace = Parser.Backtrace

/** Pushes the key and tells whether the field is present. */
internal fun enterField(key: String, type: Class<*>, path: MutableList<Any>, fields: Map<String, JsonValue>, field: String): Boolean {
    path.add(key)
    return fields.containsKey(field)
}

/** Pushes the key and returns the field's value, null when it is absent. */
internal fun enterFieldValue(key: String, type: Class<*>, path: MutableList<Any>, fields: Map<String, JsonValue>, field: String): JsonValue? {
    path.add(key)
    return fields[field]
}

/** Pops the last key of the backtrace and returns the path of the next one. */
internal fun leaveField(backtrace: Parser.Backtrace, next: Parser.Backtrace): MutableList<Any> {
    backtrace.path.removeLastOrNull()
    return next.path
}

internal object FieldDecoder {
    fun decodeField(key: String, type: Class<*>, path: MutableList<Any>, fields: Map<String, JsonValue>, field: String) =
        enterFieldValue(key, type, path, fields, field)
}

internal object FieldPresence {
    fun hasField(key: String, type: Class<*>, path: MutableList<Any>, fields: Map<String, JsonValue>, field: String) =
        enterField(key, type, path, fields, field)
}

internal object JSONFields {
    fun lookup(key: String, type: Class<*>, path: MutableList<Any>, fields: Map<String, JsonValue>, field: String) =
        enterFieldValue(key, type, path, fields, field)
}

/** A serializer as the encoder takes it. */
internal fun <T> JsonSerializer(serializer: (T) -> JsonValue.Record): (T) -> JsonValue.Record = serializer

/** A string entry of an encoded record. */
internal fun jsonEntry(value: String, key: String): Pair<String, JsonValue> = key to JsonValue.JsonString(value)

/** Puts a boolean entry into a record being built. */
internal fun putBoolean(value: Boolean, into: MutableMap<String, JsonValue>, key: String) {
    into[key] = JsonValue.JsonBoolean(value)
}
