/*
 * Formats an element as its description in square brackets, then "::" and its class's canonical
 * name, or "unknown" when that name is null.
 */
package com.lorvemex.android.sdk

private object ElementFormatter : (ElementDescription) -> CharSequence {
    override fun invoke(element: ElementDescription): CharSequence =
        format(element)

    fun format(element: ElementDescription): String =
        "[${element.description}]::${element.clazz.canonicalName ?: "unknown"}"
}
