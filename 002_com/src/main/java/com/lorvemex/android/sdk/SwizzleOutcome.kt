/*
 * Pairs a unit-or-error result with the LoadDataWrapper it concerns.
 */
package com.lorvemex.android.sdk

class SwizzleOutcome(val result: Result<Unit, Error>, val swizzleInfo: LoadDataWrapper)
