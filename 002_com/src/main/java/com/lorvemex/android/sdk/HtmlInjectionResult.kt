/*
 * Pairs an optional injector config with an HTML injection result.
 */
package com.lorvemex.android.sdk

class HtmlInjectionResult(
    val injector: SdkConfig?,
    val htmlInjectionResult: Result<HtmlKey, Error>
)
