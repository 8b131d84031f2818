package com.lorvemex.android.sdk

/**
 * Carries a Runtime.HookResult (the installed loadDataWithBaseURL hook) as a single value.
 */
class LoadDataWrapper(val loadDataWithBaseURL: Runtime.HookResult)
