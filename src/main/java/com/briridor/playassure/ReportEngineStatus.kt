/*
 * Passes the manager's current engine status to its configured observer.
 */
package com.briridor.playassure

internal fun PlayAssureManager.reportEngineStatus() {
    config.playAssureObserver.reportEngineStatusChanged(_engineStatus)
}
