/*
 * Sends the manager's current engine status to the configured observer.
 */
package com.briridor.playassure

private fun PlayAssureManager.reportEngineStatusSecond() {
    config.playAssureObserver.reportEngineStatusChanged(_engineStatus)
}
