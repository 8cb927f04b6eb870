/*
 * Reports the manager's engine status to the observer during shutdown.
 */
package com.briridor.playassure

private fun PlayAssureManager.reportShutdownEngineStatus() {
    config.playAssureObserver.reportEngineStatusChanged(_engineStatus)
}
