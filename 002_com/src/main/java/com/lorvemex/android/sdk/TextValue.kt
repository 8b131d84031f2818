/*
 * Wraps a single immutable string in an internal holder class.
 */
package com.lorvemex.android.sdk

internal class TextValue(val text: String) {
}
