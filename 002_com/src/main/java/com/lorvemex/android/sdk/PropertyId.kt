/*
 * Wraps a string as a property id only after it matches a 27-character pattern; the private
 * constructor means instances come only from create or its alias parse. The pattern is compiled on
 * every call through Parser.compileRegex. Both a format mismatch and a compile failure are nested
 * inside PropertyIdCreationFromStringFailed.
 */
package com.lorvemex.android.sdk

/**
 * Represents a property id.
 */
class PropertyId private constructor(val value: String) {
    /**
     * Both id and asString return the same validated value string.
     */
    val id get() = value
    fun asString() = value

    companion object PropertyIdCompanion {
        fun parse(string: String) = create(string)
        /**
         * Creates a PropertyId instance.
         * @param string is the string representing the PropertyId.
         * @return Result contains PropertyId instance or PropertyIdCreationFromStringFailed error.
         */
        fun create(string: String) : Result<PropertyId, Error.PropertyIdCreationFromStringFailed> {
            // The result is typed as the general Error so that PropertyIdInvalidFormat and
            // PropertyIdCheckFailed fit one variable. For example, a 26-character string fails
            // here with PropertyIdInvalidFormat.
            val check: Result<Unit, Error> =
                when (val regex = Parser.compileRegex("^[0-9a-zA-Z-_]{27}$")) {
                    is Result.Success ->
                        if (regex.value.matcher(string).matches())
                            Result.Success(Unit)
                        else
                            Result.Failure(Error.PropertyIdInvalidFormat(string))
                    is Result.Failure -> Result.Failure(Error.PropertyIdCheckFailed(string, regex.error))
                }
            // Only a string that passed the check reaches the private constructor.
            return when (check) {
                is Result.Success -> Result.Success(PropertyId(string))
                is Result.Failure -> Result.Failure(Error.PropertyIdCreationFromStringFailed(string, check.error))
            }
        }
    }
}
