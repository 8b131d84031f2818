package com.lorvemex.android.sdk

/** The downloaded scanning script (wrap.js), a template still to be filled. */
internal class ScanningScript(val template: String)

// The names the config steps use for the downloaded template and for the installed hooks.
internal typealias ScanningScriptTemplate = ScanningScript
internal typealias InstalledHooks = WebViewHolder
