package com.lorvemex.android.sdk

/**
 * Holds JavaScript code to inject into HTML documents.
 *
 * @property jsString The JavaScript code to inject into the HTML document.
 */
class HtmlKey(val jsString: String) {

    /**
     * Injects JavaScript code into HTML document at appropriate position.
     *
     * Attempts to inject the script in the following order:
     * 1. After `<head>` tag
     * 2. After `<html>` tag
     * 3. Before the first `<script>` tag
     * 4. At the beginning of the document (fallback)
     *
     * @param htmlString The HTML document string to inject the script into
     * @return The modified HTML document string with the injected script, or the input unchanged if [jsString] is empty
     */
    fun injectScript(htmlString: String): String = with(htmlString) {
        // An empty script returns the input unchanged rather than adding an empty script element.
        if (jsString.isEmpty()) return@with this
        // Matches are exact and case-sensitive, so "<HEAD>" or "<head lang=...>" are not found.
        val headIndex = this.indexOf("<head>")
        val htmlIndex = this.indexOf("<html>")
        val scriptIndex = this.indexOf("<script>")

        val insertPosition = when {
            // For "<html><head>", headIndex is 6, so insertPosition is 12, just after "<head>".
            headIndex != -1 -> headIndex + "<head>".length
            htmlIndex != -1 -> htmlIndex + "<html>".length
            // Inserting before the first script puts the injected one earlier in document order.
            scriptIndex != -1 -> scriptIndex
            else -> 0
        }

        val partBeforeContent = this.substring(0, insertPosition)
        val partAfterContent = this.substring(insertPosition, this.length)

        return@with "$partBeforeContent\n<script>\n$jsString\n</script>\n$partAfterContent"
    }
}
