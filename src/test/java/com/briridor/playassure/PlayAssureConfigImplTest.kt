/*
 * Exercises PlayAssureConfigImpl's stream choice, processing-mode switch, read-ahead throttling
 * and required cache rate, with each test building its own config through testConfig. Stream tests
 * register AttributeBitrateStream variants through the streams helper, then call
 * findAdditionalSubManifestsToParse (after normalizeDuplicateHLSPlaylistsForBitrate when a target
 * is set) before reading processingMode and preferredVideoStream. Throttle tests set the count and
 * mean of bitrateStatistics directly and call updateCacheStatus before each
 * continueReadAheadProcessing check, so each check follows the latest update.
 */
package com.briridor.playassure

import app.manifest.AttributeBitrateStream
import app.manifest.CachedSegmentInfo
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import network.HttpDownloader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayAssureConfigImplTest {
    /**
     * Builds one stream per bandwidth, with its URL, name and bandwidth attribute all taken from
     * the number (2000000 gives v2000000.m3u8 and "2000000"), and registers each in argument
     * order, so returned indices match the arguments.
     */
    private fun streams(config: PlayAssureConfigImpl, vararg bandwidths: Long) = bandwidths.map {
        AttributeBitrateStream("http://localhost/v$it.m3u8", "v$it.m3u8", mapOf("bandwidth" to "$it"), "http://localhost/")
            .also { stream -> config.registerVideoStream(stream) }
    }

    @Test
    fun targetSelectsClosestReadyBitrateAndKeepsTheLowerOnATie() = runBlocking {
        val config = testConfig(targetBitrate = 2_500_000)
        val s = streams(config, 3_000_000, 1_000_000, 4_000_000, 2_000_000)
        config.normalizeDuplicateHLSPlaylistsForBitrate()

        // All four streams are expected back, and the mode is expected to move from the testConfig
        // default, Monitor, to Backstop.
        assertEquals(4, config.findAdditionalSubManifestsToParse().size)
        assertEquals(PlayAssureProcessingMode.Backstop, config.processingMode)
        // The 2 Mbps and 3 Mbps streams are both 0.5 Mbps from the 2.5 Mbps target; s[3], the 2
        // Mbps one, is expected, so a tie goes to the lower rate.
        assertSame(s[3], config.preferredVideoStream)
    }

    @Test
    fun targetAtTheHighestBitrateRevertsToBasic() = runBlocking {
        val config = testConfig(targetBitrate = 3_900_000)
        streams(config, 1_000_000, 4_000_000)
        config.normalizeDuplicateHLSPlaylistsForBitrate()

        config.findAdditionalSubManifestsToParse()
        // The stream closest to 3.9 Mbps is the top one at 4 Mbps, so no lower stream is left to
        // prefer: Basic mode and no preferred stream are expected.
        assertEquals(PlayAssureProcessingMode.Basic, config.processingMode)
        assertNull(config.preferredVideoStream)
    }

    @Test
    fun monitorPrefersTheLowestReadyBitrate() = runBlocking {
        val config = testConfig()
        val s = streams(config, 1_000_000, 2_000_000, 3_000_000)
        // Readiness is set highest first, so the preference follows bitrate and not the order of
        // markReady calls; the unready 1 Mbps stream is left out of the result.
        s[2].markReady()
        s[1].markReady()

        assertEquals(listOf(s[1], s[2]), config.findAdditionalSubManifestsToParse())
        assertSame(s[1], config.preferredVideoStream)
    }

    @Test
    fun cacheIsThrottledWhileTheMeanIsBelowTheRequiredRateOnceTheWindowIsFull() {
        val config = testConfig(requiredCacheMbps = 2.0, window = 3)
        val downloader = HttpDownloader()
        val chart = config.bitrateStatistics
        // With a window of 3, a mean of 1.0 below the required 2.0 does not throttle at count 2,
        // does throttle at count 3, and a mean of 2.5 lifts the throttle again.
        chart.count = 2
        chart.mean = 1.0
        config.updateCacheStatus()
        assertTrue(config.continueReadAheadProcessing(downloader))

        chart.count = 3
        config.updateCacheStatus()
        assertFalse(config.continueReadAheadProcessing(downloader))

        chart.mean = 2.5
        config.updateCacheStatus()
        assertTrue(config.continueReadAheadProcessing(downloader))
    }

    @Test
    fun failedBandwidthPingLetsTheNextThrottledCheckPingAgain() {
        val server = MockWebServer()
        val requests = AtomicInteger()
        // Counts requests so the first can be told apart from the rest, and so the failure message
        // can say how many pings were made.
        server.dispatcher = object : Dispatcher() {
            // The first ping gets a dropped connection, the later ones 100 kB each.
            override fun dispatch(request: RecordedRequest) = if (requests.incrementAndGet() == 1) {
                MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
            } else {
                MockResponse().setBody("x".repeat(100_000)).setHeadersDelay(20, TimeUnit.MILLISECONDS)
            }
        }
        val config = testConfig(requiredCacheMbps = 2.0, window = 3)
        // The last requested stream's one segment points at the mock server, which is where the
        // pings are expected to go.
        config.lastRequestedVideoStream = streams(config, 3_000_000)[0].also {
            it.segmentList.add(CachedSegmentInfo(1, server.url("/s1.ts").toString()))
        }
        config.bitrateStatistics.count = 3
        config.bitrateStatistics.mean = 1.0
        // Count 3 with mean 1.0 below 2.0 puts the config into the throttled state before polling
        // begins.
        config.updateCacheStatus()
        val downloader = HttpDownloader()
        val end = System.currentTimeMillis() + 5_000
        // Polls every 50 ms for up to 5 s: the first ping meets a dropped connection, and a later
        // throttled check must ping again and get the 100 kB reply.
        while (!config.continueReadAheadProcessing(downloader) && System.currentTimeMillis() < end) {
            Thread.sleep(50)
        }
        assertTrue("throttled after ${requests.get()} ping requests", config.continueReadAheadProcessing(downloader))
        server.shutdown()
    }

    @Test
    fun requiredRateFollowsTheLastRequestedStreamWhenNotConfigured() {
        // A negative rate means none is configured: 1.5 Mbps is expected with no stream requested,
        // then the last requested stream's bandwidth in Mbps, 3,000,000 bps giving 3.0.
        val config = testConfig(requiredCacheMbps = -1.0)
        assertEquals(1.5, config.requiredCacheMbps, 0.0)
        config.lastRequestedVideoStream = streams(config, 3_000_000)[0]
        assertEquals(3.0, config.requiredCacheMbps, 0.0)
    }
}
