package com.lorvemex.android.sdk

/**
 * A model which acts as a typealias to a String, without super type.
 *
 * Internal usages only.
 *
 * @property text The text value.
 */
internal class TextValue2(val text: String)
