package com.melrelix.playwiresdk.ads.preconditions

/** JSONMap: Log context data, in the form the Logger takes. */
internal typealias JSONMap = Map<String, Any?>

/**
 * AdPreconditionValidator: Checks a list of preconditions against the ad's state and logs the
 * first failure with the given log context.
 */
internal interface AdPreconditionValidator {
    fun validate(adPreconditionParams: AdPreconditionValidatorParams?, logContext: JSONMap?): AdPreconditionResult
}
