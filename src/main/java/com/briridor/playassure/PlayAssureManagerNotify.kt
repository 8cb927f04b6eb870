package com.briridor.playassure

import kotlin.jvm.internal.Ref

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
 * A failed initialization step (system resources or web server) leaves the engine Errored, and the
 * observer is handed that step's result.
 */
internal fun PlayAssureManager.notifyStartupResult(result: InitializationResult) {
    if (result != InitializationResult.SUCCESS) {
        _engineStatus = PlayAssureEngineState.Errored
        reportEngineStatus()
        reportInitializationComplete(Ref.ObjectRef<InitializationResult>().apply { element = result })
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
