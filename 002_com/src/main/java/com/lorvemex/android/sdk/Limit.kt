package com.lorvemex.android.sdk

// Limit value: a number or the default value.
sealed class Limit {
    class NumberValue(val number: Double) : Limit()
    /**
     * Marks a limit that takes the default rather than a number.
     */
    object ThresholdLimitDefaults : Limit()
}

typealias ThresholdsLimits = Array<Limit>
typealias ThresholdsLimitsDefaults = Limit
