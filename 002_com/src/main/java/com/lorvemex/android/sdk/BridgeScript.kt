package com.lorvemex.android.sdk

class BridgeScript(val json: String) {
    /**
     * Both return the same shared instance on every call.
     */
    object Scripts {
        fun injectionScript(): BridgeScript = BridgeScript.INJECTION_SCRIPT
        fun nullScript(): BridgeScript = BridgeScript.NULL_SCRIPT
    }

    companion object {
        // Object literal exposing a function that forwards its string argument to the native interface
        val INJECTION_SCRIPT = BridgeScript("""{"${ScriptBridge.Keys.interfaceToNativeKey()}": {"${ScriptBridge.Keys.postMessageKey()}": function(str) {${ScriptBridge.Keys.randomKey()}["post" + "Message"](str);}}}""")

        /**
         * Same key as the injection script, but mapped to null instead of a function.
         */
        val NULL_SCRIPT = BridgeScript("""{"${ScriptBridge.Keys.interfaceToNativeKey()}": null}""")
    }
}
