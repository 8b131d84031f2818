package com.lorvemex.android.sdk

import android.os.Handler
import android.os.Looper
import kotlin.math.max

internal object SdkUtils {
    private const val TEXT_ID_LENGTH = 16

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Posts even when already on the main thread, so the action always runs later and never
     * inline.
     */
    fun postToMainThread(action: Runnable) {
        mainHandler.post(action)
    }

    /**
     * This function returns a String computed from string [valueString] by hashing and remapping chars according to [ALPHABET_CHARS].
     *
     * It runs at least [TEXT_ID_LENGTH] rounds and always yields [TEXT_ID_LENGTH] chars,
     * so the length of the result doesn't depend on [valueString] size
     */
    fun hashToId(valueString: String, shift: Int): String {
        // Chars outside the single-byte range count as zero
        val valueBytes = valueString.map { if (it.code < 0x100) it.code.toUByte() else 0.toUByte() }.toMutableList()

        // valueString must not be empty, since each round reads byte i % valueBytes.size. A 5-char
        // input runs 16 rounds and reuses its bytes; a 20-char input folds bytes 16-19 into slots
        // 0-3.
        val minimalBytesCount = max(valueBytes.size, TEXT_ID_LENGTH)

        val sum = MutableList(TEXT_ID_LENGTH) { shift.toUInt() % ALPHABET_SIZE }
        // The last two slots start from a fixed value
        sum[14] = 26u
        sum[15] = 26u

        for (i in 0 until minimalBytesCount) {
            val valueIdx = i % valueBytes.size
            val sumIdx = i % TEXT_ID_LENGTH

            sum[sumIdx] = (sum[sumIdx] xor valueBytes[valueIdx].toUInt()) xor 0x1000193u
        }

        // Each slot picks one of 52 letters, so 0 gives 'a' and 26 gives 'A'.
        return sum.map { ALPHABET_CHARS[(it % ALPHABET_SIZE).toInt()] }.joinToString("")
    }

    val ALPHABET_CHARS: Array<Char> = ('a'..'z').plus('A'..'Z').toTypedArray()
    val ALPHABET_SIZE = ALPHABET_CHARS.size.toUInt()

    fun randomAlphanumeric(length: Int): String {
        val charPool = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return List(length) { charPool.random() }.joinToString("")
    }

    fun randomLetters(length: Int): String {
        val charPool = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        return List(length) { charPool.random() }.joinToString("")
    }

    fun interface ResultFunction<TypeFrom, TypeTo> {
        fun invoke(value: TypeFrom): Result<TypeTo, Unit>
    }
}
