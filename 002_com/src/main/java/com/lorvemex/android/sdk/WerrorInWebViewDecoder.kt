/*
 * Builds a WerrorInWebView from a JSON record by reading seven required fields in a fixed order.
 * label, src, property_id and uh must be JSON strings, message may be any JSON value, and
 * debug_id_inapp and debug_id_inwebview must be JSON numbers, which are turned into UInt. The
 * first missing or mistyped field throws Error.ParserDecoding.fail, and the fields after it are
 * never read. property_id is checked twice, first as a string and then by PropertyId.parse. All
 * seven values reach the result, whereas the one-off scan decoder drops its webview id.
 */
package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.JsonValue as JSON

// Reading a field pushes its key onto the backtrace path; the key is popped once the value has been decoded.
internal object WerrorInWebViewDecoder : (JSON.Record, Parser.Backtrace) -> WerrorInWebView {
  override fun invoke(from: JSON.Record, backtrace: Parser.Backtrace): WerrorInWebView {
  val map = from.map

  // When decodeField returns null, the error reports the record itself, because there is no field
  // value to show.
  val labelJson = FieldDecoder.decodeField("label", String::class.java, backtrace.path, map, "label")
    ?: throw Error.ParserDecoding.fail(
      encodedValue = from,
      backtrace = backtrace,
      error = Error.ParserDecodingFieldMissingAtLocation
    )
  if (labelJson !is JSON.String) {
    throw Error.ParserDecoding.fail(
      encodedValue = labelJson,
      backtrace = backtrace,
      error = Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JSON.String::class.java), labelJson.javaClass)
    )
  }
  val label = labelJson.value
  backtrace.path.removeLastOrNull()

  val srcJson = FieldDecoder.decodeField("src", String::class.java, backtrace.path, map, "src")
    ?: throw Error.ParserDecoding.fail(
      encodedValue = from,
      backtrace = backtrace,
      error = Error.ParserDecodingFieldMissingAtLocation
    )
  // Example: the path reads ["errors"] on entry, and label is pushed and then popped. If src held
  // the number 3, this check would throw while the path reads ["errors", "src"].
  if (srcJson !is JSON.String) {
    throw Error.ParserDecoding.fail(
      encodedValue = srcJson,
      backtrace = backtrace,
      error = Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JSON.String::class.java), srcJson.javaClass)
    )
  }
  val src = srcJson.value
  backtrace.path.removeLastOrNull()

  // No type check follows, so message is kept as whatever JsonValue the lookup returned.
  val message = FieldDecoder.decodeField("message", JSON::class.java, backtrace.path, map, "message")
    ?: throw Error.ParserDecoding.fail(
      encodedValue = from,
      backtrace = backtrace,
      error = Error.ParserDecodingFieldMissingAtLocation
    )
  // Because message has no type check, its key is popped straight after the lookup.
  backtrace.path.removeLastOrNull()

  val propertyIdJson = FieldDecoder.decodeField("property_id", PropertyId::class.java, backtrace.path, map, "property_id")
    ?: throw Error.ParserDecoding.fail(
      encodedValue = from,
      backtrace = backtrace,
      error = Error.ParserDecodingFieldMissingAtLocation
    )
  if (propertyIdJson !is JSON.String) {
    throw Error.ParserDecoding.fail(
      encodedValue = propertyIdJson,
      backtrace = backtrace,
      error = Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JSON.String::class.java), propertyIdJson.javaClass)
    )
  }
  // A parse failure is rethrown with PropertyId's own error and the raw string as the encoded
  // value; a success unwraps to the parsed id.
  val propertyId = when (val result = PropertyId.parse(propertyIdJson.value)) {
    is Result.Success -> result.value
    is Result.Failure -> throw Error.ParserDecoding.fail(
      encodedValue = propertyIdJson,
      backtrace = backtrace,
      error = result.error
    )
  }
  // This line is reached only after both checks pass, so a failed parse still reports the
  // property_id key on the path.
  backtrace.path.removeLastOrNull()

  // The value under key uh is stored as prefixedTPId with no further parsing.
  val prefixedTPIdJson = FieldDecoder.decodeField("uh", String::class.java, backtrace.path, map, "uh")
    ?: throw Error.ParserDecoding.fail(
      encodedValue = from,
      backtrace = backtrace,
      error = Error.ParserDecodingFieldMissingAtLocation
    )
  if (prefixedTPIdJson !is JSON.String) {
    throw Error.ParserDecoding.fail(
      encodedValue = prefixedTPIdJson,
      backtrace = backtrace,
      error = Error.ParserDecodingJSONTypeUnexpected.of(arrayOf<Class<*>>(JSON.String::class.java), prefixedTPIdJson.javaClass)
    )
  }
  val prefixedTPId = prefixedTPIdJson.value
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
  val debugIdInWebview = debugIdInWebviewJson.value.toUInt()
  backtrace.path.removeLastOrNull()

  return WerrorInWebView(
    label = label,
    src = src,
    message = message,
    propertyId = propertyId,
    prefixedTPId = prefixedTPId,
    debugIdInApp = debugIdInApp,
    debugIdInWebview = debugIdInWebview
  )
  }
}
