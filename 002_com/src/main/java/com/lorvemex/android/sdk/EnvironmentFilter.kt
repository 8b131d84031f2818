/*
 * The filter accepts a string when any pattern is found anywhere in it rather than across the
 * whole string; null never matches, and the empty default filter matches nothing.
 */
package com.lorvemex.android.sdk

import java.util.regex.Pattern

class EnvironmentFilter(val urlRegexes: Array<UrlRegex>) {

    fun matches(string: String?): Boolean {
        return if (string == null) {
            false
        } else {
            urlRegexes.any { urlRegex ->
                urlRegex.pattern.matcher(string).find()
            }
        }
    }

    class UrlRegex(val pattern: Pattern)

    companion object {
        val empty = EnvironmentFilter(arrayOf())
        val Default get() = empty
    }
}
