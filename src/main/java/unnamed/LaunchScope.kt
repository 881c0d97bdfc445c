package unnamed

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope

// The scope a launched coroutine body runs in: the coroutine's own context, so work it launches is its child
class LaunchScope(override val coroutineContext: CoroutineContext) : CoroutineScope
