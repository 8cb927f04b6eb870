/*
 * Runs one PlayAssure session under Robolectric against a local MockWebServer origin whose only
 * queued response is a one-variant master playlist. The observer prints every report and records
 * each engine state in order in a list, and waitFor keeps idling the main looper until that list
 * shows the expected progress. Steps run in a fixed order: build the manager, wait for the first
 * status, register, wait for a second status, read the status, streaming URL and report, then shut
 * down and wait for Shutdown before stopping the origin.
 */
package com.briridor.playassure.example

import android.os.Looper
import com.briridor.playassure.InitializationResult
import com.briridor.playassure.PlayAssureConfigImpl
import com.briridor.playassure.PlayAssureEngineState
import com.briridor.playassure.PlayAssureError
import com.briridor.playassure.PlayAssureManager
import com.briridor.playassure.PlayAssureStatus
import com.briridor.playassure.PlayAssureStatusInfoImpl
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's part, hosted in Robolectric instead of a device: an observer that prints what it is
 * told, a manager for a source URL, registration, the streaming URL, the session report and
 * shutdown. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner::class)
class PlayAssureExample {

    /**
     * Filled by the observer on each engine status change; every wait below polls its size or
     * contents.
     */
    private val states = mutableListOf<PlayAssureEngineState>()

    private val observer = object : PlayAssureStatus {
        override fun reportEngineStatusChanged(state: PlayAssureEngineState) {
            states.add(state)
            println("engine status: $state")
        }
        override fun initializationComplete(result: InitializationResult) = println("initialization: $result")
        override fun reportParsingSuccess() = println("manifest parsed")
        override fun reportParsingFail(error: PlayAssureError, message: String) = println("parsing failed: $error $message")
        override fun reportNetworkFail() = println("network failed")
        override fun reportPlaybackFail(error: PlayAssureError, message: String) = println("playback failed: $error $message")
        override fun reportPlaybackThrottled(throttled: Boolean) = println("playback throttled: $throttled")
        override fun bitrateChangeReported(info: PlayAssureStatusInfoImpl) = println("bitrate change: $info")
        override fun progressReported(info: PlayAssureStatusInfoImpl) = println("progress: $info")
    }

    /** Runs the main looper, where the observer is called, until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // After 10 seconds the loop gives up and returns even if done never held, so the run goes
        // on without failing.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, where engine status changes are delivered.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        val origin = MockWebServer()
        // With one response queued, only the first request the server takes gets this master
        // playlist of one variant at bandwidth 800000.
        origin.enqueue(MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow.m3u8\n"))
        origin.start()
        val sourceUrl = origin.url("/master.m3u8").toString()

        // Arguments are positional; the first is the observer that receives every report.
        val config = PlayAssureConfigImpl(
            observer, null, 0L, 3, 0, null, null, null,
            false, -1.0, 5, 5, 0, false
        )
        val manager = PlayAssureManager(RuntimeEnvironment.getApplication(), sourceUrl, config)
        println("PlayAssure session (A/B choice): ${manager.getPlayAssureSession()}")
        // Waits for the first engine status reported after construction.
        waitFor { states.isNotEmpty() }

        manager.startupSDK(origin.url("/register").toString(), "public-key", "private-key", "example-user", null)
        // Waits for the status that follows registration.
        waitFor { states.size > 1 }
        println("engine status now: ${manager.getEngineStatus()}")
        println("streaming URL: ${manager.getStreamingUrl()}")
        println("report: ${manager.report()}")

        // Shutdown suspends, so runBlocking is needed; its Shutdown state is still posted to the
        // main looper, hence the wait after it.
        runBlocking { manager.shutdown() }
        waitFor { PlayAssureEngineState.Shutdown in states }
        origin.shutdown()
    }
}
