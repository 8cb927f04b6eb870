/*
 * Notifies the configured observer of the manager's current engine status.
 */
package com.briridor.playassure

private fun PlayAssureManager.reportEngineStatusThird() {
    config.playAssureObserver.reportEngineStatusChanged(_engineStatus)
}
