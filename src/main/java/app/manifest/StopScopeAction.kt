package app.manifest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Marks the resolver as shutting down and cancels the given scope
 */
internal class StopScopeAction(private val parent: PlayAssureResolver) {

    internal fun invoke(scope: CoroutineScope) {
        // The flag is set before cancelling, so cancelled work already sees shutdown.
        parent.shuttingDown = true
        scope.cancel()
    }
}
