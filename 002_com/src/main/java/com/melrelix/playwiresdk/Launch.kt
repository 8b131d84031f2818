package com.melrelix.playwiresdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * launch: Starts a coroutine in the SDK's own scope (PlaywireSDK.scope), which outlives views and
 * activities.
 */
fun launch(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit
): Job = PlaywireSDK.scope.launch(context, block = block)
