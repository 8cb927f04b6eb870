package com.briridor.playassure

/**
 * Public engine lifecycle state, unlike the internal InitializationResult.
 */
enum class PlayAssureEngineState {
    Initializing,
    Unregistered,
    Unlicensed,
    Started,
    Shutdown,
    Errored
}
