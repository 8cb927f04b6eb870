package com.briridor.playassure

/*
 * Status reports of runInitialization. The caller runs them on the main thread, where observer
 * callbacks are always delivered.
 */

/**
 * Common components failed to start; the status is already Errored.
 */
internal fun PlayAssureManager.notifyStartupFailed() {
    reportEngineStatus()
}

/**
 * A failed initialization step (system resources or web server) leaves the engine Errored.
 */
internal fun PlayAssureManager.notifyStartupResult(result: InitializationResult) {
    if (result != InitializationResult.SUCCESS) {
        _engineStatus = PlayAssureEngineState.Errored
        reportEngineStatus()
    }
}

/**
 * The status is already Unregistered; the engine waits for startupSDK.
 */
internal fun PlayAssureManager.notifyUnregistered() {
    reportEngineStatus()
}

/**
 * The status is already Unlicensed; shutdown follows.
 */
internal fun PlayAssureManager.notifyUnlicensed() {
    reportEngineStatus()
}
