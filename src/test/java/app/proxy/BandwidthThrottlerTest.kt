/*
 * Calls BandwidthThrottler.handleSegmentResponse with a 1,000,000-byte response for segment 1 of
 * the lower of two preferred video streams, then checks how the response is paced. Both tests
 * expect the rate of the next stream up: 4,000,000 bit/s is 500,000 bytes/s, so 500,000 bytes per
 * 1 s period. One test reaches throttling through the chart statistics in Monitor mode; the other
 * uses Backstop mode with no samples at all.
 */
package app.proxy

import app.manifest.AttributeBitrateStream
import app.manifest.CachedSegmentInfo
import app.manifest.StreamSegment
import com.briridor.common.manifeststream.ManifestType
import com.briridor.playassure.PlayAssureConfigImpl
import com.briridor.playassure.PlayAssureProcessingMode
import com.briridor.playassure.SilentStatus
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BandwidthThrottlerTest {
    /**
     * Each value passed to reportPlaybackThrottled, in order.
     */
    private val throttledReports = mutableListOf<Boolean>()
    private val observer = object : SilentStatus() {
        override fun reportPlaybackThrottled(throttled: Boolean) { throttledReports.add(throttled) }
    }

    /**
     * The bandwidth attribute sets the stream's bitrate; the URL and name are derived from it.
     */
    private fun stream(bandwidth: Long) =
        AttributeBitrateStream("http://localhost/v$bandwidth.m3u8", "v$bandwidth.m3u8", mapOf("bandwidth" to "$bandwidth"), "http://localhost/")

    /** A chart rule fired (rule 1 counter) while the mean still covers the request: the player is throttled. */
    @Test
    fun ruleViolationThrottlesTowardsTheNextStream() {
        // Monitor mode, with a minimum of 2 observations before the chart is consulted.
        val config = PlayAssureConfigImpl(observer, PlayAssureProcessingMode.Monitor, 0L, 3, 0, null, null, null, false, 1.0, 0, 5, 100, false,
            throttleMinimumObservationCount = 2)
        val low = stream(1_000_000)
        config.progressivePreferredVideoStreams = listOf(low, stream(4_000_000))
        config.preferredVideoStream = low
        val throttler = BandwidthThrottler(config)
        // Two samples meet the minimum, and one rule-1 failure is set by hand.
        config.bitrateStatistics.count = 2
        config.bitrateStatistics.mean = 5.0
        config.bitrateStatistics.test1Failures = 1
        val segment = StreamSegment(CachedSegmentInfo(1, "http://localhost/v1/s1.ts"), ManifestType.ManifestTypeBitrate, low, "sess")
        val response = MockResponse().apply { contentLength = 1_000_000 }

        throttler.handleSegmentResponse(response, segment, 0.0)

        assertEquals(3, throttler.state)
        assertTrue(config.playerThrottled)
        assertEquals(listOf(true), throttledReports)
        // The rule-1 counter is reset once the throttler has acted on it.
        assertEquals(0L, config.bitrateStatistics.test1Failures)
        // 1,000,000 bytes at the next stream's 4 Mbit/s take 2 s: two chunks with 1 s after each.
        assertEquals(500_000L, response.throttleBytesPerPeriod)
        // The 1 s period expressed in nanoseconds.
        assertEquals(1_000_000_000L, response.throttlePeriod)
        assertEquals(TimeUnit.NANOSECONDS, response.throttlePeriodUnit)
    }

    /** Backstop throttles at the next stream's rate from the first segment, before the chart has samples. */
    @Test
    fun backstopThrottlesFromTheStart() {
        // Backstop mode, and no statistics are set before the call.
        val config = PlayAssureConfigImpl(observer, PlayAssureProcessingMode.Backstop, 0L, 3, 0, null, null, null, false, 1.0, 0, 5, 100, false)
        val low = stream(1_000_000)
        config.progressivePreferredVideoStreams = listOf(low, stream(4_000_000))
        config.preferredVideoStream = low
        val throttler = BandwidthThrottler(config)
        val segment = StreamSegment(CachedSegmentInfo(1, "http://localhost/v1/s1.ts"), ManifestType.ManifestTypeBitrate, low, "sess")
        val response = MockResponse().apply { contentLength = 1_000_000 }

        throttler.handleSegmentResponse(response, segment, 0.0)

        // The lower stream is flagged by the first segment's response.
        assertTrue(low.isFlagged)
        assertEquals(500_000L, response.throttleBytesPerPeriod)
        assertEquals(1_000_000_000L, response.throttlePeriod)
    }
}
