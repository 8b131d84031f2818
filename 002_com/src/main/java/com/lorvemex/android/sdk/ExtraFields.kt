/*
 * Declares an empty singleton object with no members or state.
 */
package com.lorvemex.android.sdk

public object ExtraFields
