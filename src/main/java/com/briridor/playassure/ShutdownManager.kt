/*
 * Suspend function that only delegates to the given manager's shutdown.
 */
package com.briridor.playassure

internal suspend fun shutdownManager(manager: PlayAssureManager) {
    manager.shutdown()
}
