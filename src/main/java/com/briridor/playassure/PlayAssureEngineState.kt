package com.briridor.playassure

/**
 * Public engine lifecycle state, separate from InitializationResult.
 */
enum class PlayAssureEngineState {
    Initializing,
    Unregistered,
    Unlicensed,
    Started,
    Shutdown,
    Errored
}
