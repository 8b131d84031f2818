package com.lorvemex.android.sdk

/** The scanning script API version a script URL is built for (the "38" path segment). */
internal class VersionScanningScriptAPI
