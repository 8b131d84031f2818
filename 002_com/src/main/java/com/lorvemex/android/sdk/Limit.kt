package com.lorvemex.android.sdk

// Limit value: a number or the default value.
sealed class Limit {
    class NumberValue(val number: Double) : Limit()
    /**
     * Marks a limit that takes the default rather than a number.
     */
    object ThresholdLimitDefaults : Limit()

    // The config's names: a limit it disables takes the default, a number is a threshold.
    companion object {
        val Disabled = ThresholdLimitDefaults
        fun Threshold(value: Double) = NumberValue(value)
    }
}

typealias ThresholdsLimits = Array<Limit>
typealias ThresholdsLimitsDefaults = Limit

val Limit.NumberValue.value get() = number
