package com.briridor.playassure

/**
 * Observer of a PlayAssure session, implemented by the app. Engine status changes are delivered
 * on the main thread; the other reports arrive on background threads.
 */
interface PlayAssureStatus {
    fun reportEngineStatusChanged(state: PlayAssureEngineState)
    fun initializationComplete(result: InitializationResult)
    fun reportParsingSuccess()
    fun reportParsingFail(error: PlayAssureError, message: String)
    fun reportNetworkFail()
    fun reportPlaybackFail(error: PlayAssureError, message: String)
    fun reportPlaybackThrottled(throttled: Boolean)
    fun bitrateChangeReported(info: PlayAssureStatusInfoImpl)
    fun progressReported(info: PlayAssureStatusInfoImpl)
}
