package app.stats

import app.manifest.ProgressStreamItem
import app.manifest.StreamSegment
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.playassure.testConfig
import download.LoggingInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeUnit

/** Bandwidth samples come from real downloads: the header delay sets each sample's bitrate. */
class ControlChartTest {
    private val server = MockWebServer()
    private val config = testConfig(window = 5)
    private val chart = config.bitrateStatistics
    private val client = OkHttpClient.Builder().addInterceptor(LoggingInterceptor(config, "test")).build()
    private val parent = ProgressStreamItem(
        server.url("/v.m3u8").toString(), StreamItemType.SubManifest, ManifestType.ManifestTypeBitrate, mapOf(), ""
    )
    private var index = 0

    @After
    fun tearDown() = server.shutdown()

    private fun download(delayMs: Long, tracked: Boolean = true) {
        server.enqueue(MockResponse().setBody("x".repeat(50_000)).setHeadersDelay(delayMs, TimeUnit.MILLISECONDS))
        val url = server.url("/s${++index}.ts")
        val segment = StreamSegment(url.toString(), index, ManifestType.ManifestTypeBitrate, parent, 0, 0)
        segment.video = tracked
        client.newCall(Request.Builder().url(url).tag(segment).build()).execute().close()
    }

    /** Rule 1 / rule 2 / rule 3 / out-of-control counts. */
    private fun counts() = listOf(chart.test1Failures, chart.test2Failures, chart.test3Failures, chart.outOfControlCount)

    private fun delta(before: List<Long>) = counts().zip(before) { a, b -> a - b }

    @Test
    fun lowSamplesFailRulesOneToThreeWithinTheirWindows() {
        download(0, tracked = false) // opens the connection; untracked downloads are not sampled
        assertEquals(0L, chart.count)
        repeat(6) { download(100) } // past the 5-sample window the rules apply

        var before = counts()
        repeat(4) { download(1000) }
        val low = delta(before)
        assertEquals(4L, low[0]) // every low sample is below the lower control limit
        assertTrue("rule 2 (2 of last 3)", low[1] >= 3)
        assertTrue("rule 3 (4 of last 5)", low[2] >= 1)
        assertEquals(4L, low[3])

        before = counts()
        repeat(3) { download(100) }
        // Only the first sample back still has 2 of the last 3 and 4 of the last 5 below.
        assertEquals(listOf(0L, 1L, 1L, 1L), delta(before))

        assertEquals(13L, chart.count)
        assertEquals(chart.total / chart.count, chart.mean, 1e-9)
        val averageRange = chart.rangeSum / (chart.count - 1)
        assertEquals(averageRange, chart.averageRange(), 1e-9)
        assertEquals(chart.mean - 3 * averageRange / 1.128, chart.lowerLimit(), 1e-9)
    }
}
