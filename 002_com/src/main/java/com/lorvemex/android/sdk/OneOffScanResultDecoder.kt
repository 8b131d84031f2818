/*
 * Builds a OneOffScanResultInternal from a JSON record by reading three required fields in a fixed
 * order: isPassed as a JSON boolean, then debug_id_inapp and debug_id_inwebview as JSON numbers
 * converted to UInt. Each field goes through the same steps: look it up with
 * FieldDecoder.decodeField, check its JSON type, take the value, then pop the path. The caller's
 * Backtrace is shared, mutable state, and a fully successful call leaves its path as it found it.
 * The first missing or mistyped field throws Error.ParserDecoding.fail, and the fields after it
 * are never read.
 */
package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.JsonValue as JSON

// Reading a field pushes its key onto the backtrace path; the key is popped once the value has been decoded.
internal object OneOffScanResultDecoder : (JSON.Record, Parser.Backtrace) -> OneOffScanResultInternal {
  override fun invoke(from: JSON.Record, backtrace: Parser.Backtrace): OneOffScanResultInternal {
  val map = from.map

  // A missing key throws with the whole record as the encoded value, because there is no field
  // value to show.
  val isPassedJson = FieldDecoder.decodeField("isPassed", Boolean::class.javaObjectType, backtrace.path, map, "isPassed")
    ?: throw Error.ParserDecoding.fail(
      encodedValue = from,
      backtrace = backtrace,
      error = Error.ParserDecodingFieldMissingAtLocation
    )
  if (isPassedJson !is JSON.Boolean) {
    // The pop comes after this check, so a thrown type error still has the failing key on the
    // path.
    throw Error.ParserDecoding.fail(
      encodedValue = isPassedJson,
      backtrace = backtrace,
      error = Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JSON.Boolean::class.java), isPassedJson.javaClass)
    )
  }
  val isPassed = isPassedJson.value
  backtrace.path.removeLastOrNull()

  val debugIdInAppJson = FieldDecoder.decodeField("debug_id_inapp", UInt::class.java, backtrace.path, map, "debug_id_inapp")
    ?: throw Error.ParserDecoding.fail(
      encodedValue = from,
      backtrace = backtrace,
      error = Error.ParserDecodingFieldMissingAtLocation
    )
  if (debugIdInAppJson !is JSON.Number) {
    throw Error.ParserDecoding.fail(
      encodedValue = debugIdInAppJson,
      backtrace = backtrace,
      error = Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JSON.Number::class.java), debugIdInAppJson.javaClass)
    )
  }
  val debugIdInApp = debugIdInAppJson.value.toUInt()
  backtrace.path.removeLastOrNull()

  val debugIdInWebviewJson = FieldDecoder.decodeField("debug_id_inwebview", UInt::class.java, backtrace.path, map, "debug_id_inwebview")
    ?: throw Error.ParserDecoding.fail(
      encodedValue = from,
      backtrace = backtrace,
      error = Error.ParserDecodingFieldMissingAtLocation
    )
  if (debugIdInWebviewJson !is JSON.Number) {
    throw Error.ParserDecoding.fail(
      encodedValue = debugIdInWebviewJson,
      backtrace = backtrace,
      error = Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JSON.Number::class.java), debugIdInWebviewJson.javaClass)
    )
  }
  // The field is required and validated, but its value is not kept.
  debugIdInWebviewJson.value.toUInt()
  backtrace.path.removeLastOrNull()

  return OneOffScanResultInternal(
    isPassed = isPassed,
    debugIdInApp = debugIdInApp
  )
  }
}
