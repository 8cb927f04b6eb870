/*
 * Shared helpers for the package's tests: an observer that discards every report, a config builder
 * with fixed defaults, and a loop that runs queued main-looper work until a condition holds or 10
 * s pass.
 */
package com.briridor.playassure

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** An observer that ignores every report. */
open class SilentStatus : PlayAssureStatus {
    override fun reportEngineStatusChanged(state: PlayAssureEngineState) {}
    override fun initializationComplete(result: InitializationResult) {}
    override fun reportParsingSuccess() {}
    override fun reportParsingFail(error: PlayAssureError, message: String) {}
    override fun reportNetworkFail() {}
    override fun reportPlaybackFail(error: PlayAssureError, message: String) {}
    override fun reportPlaybackThrottled(throttled: Boolean) {}
    override fun bitrateChangeReported(info: PlayAssureStatusInfoImpl) {}
    override fun progressReported(info: PlayAssureStatusInfoImpl) {}
}

/**
 * Fixes the positional constructor arguments and exposes only the four the tests vary; window goes
 * to the named throttleMinimumObservationCount, the sample count the throttle and chart rules wait
 * for.
 */
fun testConfig(
    mode: PlayAssureProcessingMode = PlayAssureProcessingMode.Monitor,
    targetBitrate: Long = 0,
    requiredCacheMbps: Double = 1.0,
    window: Int = 30
) = PlayAssureConfigImpl(
    SilentStatus(), mode, targetBitrate, 3, 0, null, null, null, false, requiredCacheMbps, 0, 5, 100, false,
    throttleMinimumObservationCount = window
)

/** Runs the main looper, where engine status reaches the observer, until the condition holds. */
fun idleMainLooperUntil(message: () -> String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    // Each pass idles the main looper, then sleeps 20 ms so background work can post more; the
    // condition is checked again for the assertion, so a success on the last pass still counts.
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue(message(), condition())
}
