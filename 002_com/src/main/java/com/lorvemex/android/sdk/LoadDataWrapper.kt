package com.lorvemex.android.sdk

/**
 * Carries a Runtime.LoadDataRequest as a single value.
 */
class LoadDataWrapper(val loadDataWithBaseURL: Runtime.HookResult)
