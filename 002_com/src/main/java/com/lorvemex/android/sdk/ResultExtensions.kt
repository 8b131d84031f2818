package com.lorvemex.android.sdk

/** Maps a success value; a failure passes through unchanged. */
internal inline fun <T, E, R> Result<T, E>.map(transform: (T) -> R): Result<R, E> = when (this) {
    is Result.Success -> Result.Success(transform(value))
    is Result.Failure -> Result.Failure(error)
}
