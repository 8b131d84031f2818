package com.lorvemex.android.sdk

/** The text transforms the markers are built with. */
internal object TextCodec {
    /** Rotates ASCII letters by 13 places; other characters stay. */
    fun rot13(text: String): Result<String, Error> = Result.Success(
        text.map {
            when (it) {
                in 'a'..'z' -> 'a' + (it - 'a' + 13) % 26
                in 'A'..'Z' -> 'A' + (it - 'A' + 13) % 26
                else -> it
            }
        }.joinToString("")
    )
}

internal object TimeConversion {
    fun secondsToMillis(seconds: Double): Double = seconds * 1000.0
}
