/*
 * Holds a labelled script source, its message, ids and pixel size together.
 */
package com.lorvemex.android.sdk

internal class DetectionScript(
    val label: String, val src: String, val message: JsonValue,
    val propertyId: PropertyId, val prefixedTPId: String,
    val widthPx: Int, val heightPx: Int
) {
    companion object Defaults
}
