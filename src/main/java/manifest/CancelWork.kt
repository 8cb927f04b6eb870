/*
 * Stops a resolver's coroutine work: sets its shuttingDown flag, then cancels the given scope.
 */
package manifest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal fun cancelWork(owner: ManifestResolver, scope: CoroutineScope) {
    // The flag is set before cancel, so it is already true when cancellation starts.
    owner.shuttingDown = true
    scope.cancel()
}
