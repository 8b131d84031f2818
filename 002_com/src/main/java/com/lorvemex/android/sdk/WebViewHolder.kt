/*
 * Wraps a LoadDataWrapper, exposing it through the webView property.
 */
package com.lorvemex.android.sdk

class WebViewHolder(val webView: LoadDataWrapper)
