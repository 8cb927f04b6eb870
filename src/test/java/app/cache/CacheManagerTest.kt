/*
 * Exercises the cache manager against a MockWebServer origin. The origin serves a repeated text
 * body for every path, cuts the connection partway through the body for /bad.ts, and answers 404
 * for /missing.ts. Before each test, start points CacheStorage at a temporary folder and gives
 * Robolectric's StatFs room in it. Each test then calls setUp with its own config, which registers
 * an eight-segment audio stream and builds the manager before assigning its event repository and
 * network flag. The helpers map a 1-based index to a StreamSegment and to its file under the cache
 * root, so tests can compare which indices reached disk once the read-ahead job has finished.
 */
package app.cache

import app.manifest.AudioSubManifest
import app.manifest.CachedSegmentInfo
import app.manifest.CcSubManifest
import app.manifest.ProgressStreamItem
import app.manifest.StreamSegment
import app.storage.CacheStorage
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.repository.interfaces.EventRepository
import com.briridor.playassure.testConfig
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

/**
 * CacheManager against a mockwebserver origin, with the cache root in a temporary folder. Segment
 * indices are 1-based; a request for segment 1 reads ahead lookAheadSegmentCount (3) segments
 * starting at segment 4 (CacheProcessingJob starts the search two past the next segment).
 */
@RunWith(RobolectricTestRunner::class)
class CacheManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * One origin per test instance, shut down in stop after each test.
     */
    private val server = MockWebServer()
    /**
     * Collects the events the manager records; the failed-download test expects exactly one entry
     * after a failed player request.
     */
    private val events = EventRepository()
    private lateinit var audio: AudioSubManifest
    private lateinit var cache: CacheManager

    /**
     * Takes the config from the test so throttling settings can differ per test; segments 1 to 8
     * get URLs /s1.ts to /s8.ts and are added in order, so segmentList index i-1 holds segment i.
     */
    private fun setUp(config: com.briridor.playassure.PlayAssureConfigImpl) {
        config.mirrorSource = false
        audio = AudioSubManifest(server.url("/a.m3u8").toString(), mapOf("name" to "en", "group-id" to "aud"), "")
        (1..8).forEach { audio.segmentList.add(CachedSegmentInfo(it, server.url("/s$it.ts").toString())) }
        config.addStreamItem(audio)
        // Built before the repository exists, as PlayAssureManager does; the repository follows.
        cache = CacheManager(config, null, Dispatchers.IO)
        cache.repository = events
        // Starts online; the offline test sets this to false so read-ahead requests are queued
        // instead of run.
        cache.networkReachable = true
    }

    @Before
    fun start() {
        // Set before any manager is built, because onDisk resolves each segment's playlist path
        // against this folder.
        CacheStorage.rootPath = tmp.root.absolutePath
        // Robolectric's StatFs reports no free space unless stats are registered for the path;
        // these block counts give the cache room to write segments.
        ShadowStatFs.registerStats(tmp.root, 1_000_000, 1_000_000, 1_000_000)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Each body is the request path repeated 2000 times, and every response's headers
                // are held back 20 ms.
                val response = MockResponse().setBody("segment ${request.path}".repeat(2000))
                    .setHeadersDelay(20, TimeUnit.MILLISECONDS)
                // /bad.ts sends headers and then drops the connection mid-body, so the download
                // fails after it has started; /missing.ts fails at once with 404.
                return if (request.path == "/bad.ts") {
                    response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                } else if (request.path == "/missing.ts") {
                    response.setResponseCode(404)
                } else {
                    response
                }
            }
        }
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Builds a new StreamSegment for the 1-based index from the stream's stored segment info, tied
     * to the manager's session id.
     */
    private fun segment(index: Int) = StreamSegment(audio.segments[index - 1], audio.manifestType, audio, cache.sessionId)

    /**
     * True when the segment's playlist path exists under the temp root; the !! requires every
     * audio segment to have such a path.
     */
    private fun onDisk(index: Int) = File(tmp.root, segment(index).getPlaylistPath()!!).exists()

    /**
     * The audio stream's read-ahead job, null while none has been launched.
     */
    private fun readAheadJob() = cache.config.audioStreamCacheProcessingControl.job

    /** A closed-caption stream beside the audio; its segment [bad] fails at the origin. */
    private fun captions(bad: Int = 0) = CcSubManifest(server.url("/c.m3u8").toString(), mapOf(), "").also { cc ->
        (1..8).forEach {
            // Only the segment numbered bad points at /bad.ts; the default of 0 matches none,
            // since indices run from 1 to 8.
            cc.segmentList.add(CachedSegmentInfo(it, server.url(if (it == bad) "/bad.ts" else "/c$it.ts").toString()))
        }
        cache.config.addStreamItem(cc)
    }

    /**
     * Segment 1 of any stream, used to launch read-ahead on a stream other than the audio one.
     */
    private fun first(stream: ProgressStreamItem) =
        StreamSegment(stream.segments[0], stream.manifestType, stream, cache.sessionId)

    @Test
    fun playerRequestReadsAheadToDiskAndCountsTheSegments() = runBlocking {
        setUp(testConfig())
        // A player request for segment 1 is answered true and also launches read-ahead.
        assertTrue(cache.findCachedStream(segment(1), true))
        // Waits for the read-ahead to finish; the !! fails the test if no job was started.
        readAheadJob()!!.join()

        // Segment 1 plus three read-ahead segments starting at 4, so segments 2 and 3 are skipped
        // and 7 and 8 lie beyond the look-ahead count.
        assertEquals(listOf(1, 4, 5, 6), (1..8).filter { onDisk(it) })
        // All four downloaded files are counted on the stream.
        assertEquals(4, audio.downloadedCount)
        // segments[3] is segment 4; its parent StreamSegment is expected to be released once its
        // read-ahead has run.
        assertTrue(audio.segments[3].parent!!.released)
    }

    @Test
    fun readAheadWhileOfflineIsQueuedAndRunsWhenTheNetworkReturns() = runBlocking {
        setUp(testConfig())
        val cc = captions()
        // From here the player request still succeeds, but no read-ahead job may start.
        cache.networkReachable = false
        assertTrue(cache.findCachedStream(segment(1), true))
        // A second read-ahead request, for another stream, arrives while still offline.
        cache.launchReadAhead(first(cc))
        // No job exists while offline; both requests, audio and captions, wait in pendingItems
        // instead.
        assertNull(readAheadJob())
        assertEquals(2, cache.pendingItems.size)
        assertFalse(onDisk(4))

        cache.networkReachable = true
        // Drains the queue now that the network is back; captions run under
        // otherStreamCacheProcessingControl and audio under audioStreamCacheProcessingControl, so
        // both jobs are joined.
        cache.processQueuedRequests()
        readAheadJob()!!.join()
        cache.config.otherStreamCacheProcessingControl.job!!.join()
        // The queue is emptied once both queued requests have been started.
        assertTrue(cache.pendingItems.isEmpty())
        assertEquals(listOf(1, 4, 5, 6), (1..8).filter { onDisk(it) })
        assertTrue(cc.segments[3].parent!!.released)
    }

    @Test
    fun readAheadFailuresOfTwoStreamsAreBothQueued() = runBlocking {
        setUp(testConfig())
        // Index 3 is segment 4, the first one read ahead from segment 1, so the audio read-ahead
        // fails at once; captions(bad = 4) does the same for the caption stream.
        audio.segmentList[3] = CachedSegmentInfo(4, server.url("/bad.ts").toString())
        val cc = captions(bad = 4)
        // Both streams' read-ahead hits a failed download: each is queued for when the network returns.
        cache.launchReadAhead(segment(1))
        cache.launchReadAhead(first(cc))
        readAheadJob()!!.join()
        cache.config.otherStreamCacheProcessingControl.job!!.join()
        // One pending entry per stream: the second failure is added beside the first and does not
        // replace it.
        assertEquals(2, cache.pendingItems.size)
    }

    @Test
    fun seekPastTheReadAheadRestartsItOnce() {
        setUp(testConfig())
        val control = cache.config.audioStreamCacheProcessingControl
        // A read-ahead positioned at segment 4.
        control.currentIndex = 4
        // Builds segments directly from a URL and an index, so indices beyond the stream's eight
        // segments can be used.
        fun at(index: Int) = StreamSegment(server.url("/s$index.ts").toString(), index, audio.manifestType, audio, -1, -1)
        // A request at 20 lies past the read-ahead position, so the starting index moves and true
        // signals a restart.
        assertTrue(control.advanceStartingIndex(at(20)))
        // The player goes on from the new start: no second restart cancels the read-ahead again.
        assertFalse(control.advanceStartingIndex(at(21)))
    }

    @Test
    fun playerRequestWithoutCacheRootIsPassedThrough() = runBlocking {
        setUp(testConfig())
        // The cache folder could not be set up.
        CacheStorage.rootPath = null
        val item = segment(1)
        // With no cache root the request is still answered true, but through passThroughSource
        // instead of a cached file.
        assertTrue(cache.findCachedStream(item, true))
        assertNotNull(item.passThroughSource)
        // The pass-through source is closed before the test waits for read-ahead.
        item.passThroughSource!!.close()
        readAheadJob()!!.join()
    }

    @Test
    fun failedDownloadLeavesNoPartialFileAndIsRecorded() = runBlocking {
        setUp(testConfig())
        // segmentList[1] is segment 2; its body is cut off partway through.
        audio.segmentList[1] = CachedSegmentInfo(2, server.url("/bad.ts").toString())
        val item = segment(2)

        // false: the player download failed.
        assertFalse(cache.findCachedStream(item, true))
        // No partial file is left at the segment's path.
        assertFalse(File(tmp.root, item.getPlaylistPath()!!).exists())
        // The failed segment is not released, exactly one event is recorded, and no read-ahead
        // begins after the failure.
        assertFalse(item.released)
        assertEquals(1, events.events.size)
        assertNull(readAheadJob())

        // A read-ahead download answered 404 fails and leaves no connection held by its response.
        audio.segmentList[2] = CachedSegmentInfo(3, server.url("/missing.ts").toString())
        // The false argument makes this a read-ahead request rather than a player request, which
        // is why it differs from the call at the top of the test.
        assertFalse(cache.findCachedStream(segment(3), false))
        val pool = cache.cachePool.client.connectionPool
        // Every pooled connection is idle, so no connection is still held by the 404 response.
        assertEquals(pool.connectionCount(), pool.idleConnectionCount())
    }

    @Test
    fun slowDownloadsThrottleTheCacheAndSuspendReadAhead() = runBlocking {
        // A required rate of 100 Mbit/s and a window of 3, matched by the three samples taken
        // below.
        val config = testConfig(requiredCacheMbps = 100.0, window = 3)
        setUp(config)
        val video = ProgressStreamItem(server.url("/v.m3u8").toString(), StreamItemType.SubManifest,
            ManifestType.ManifestTypeBitrate, mapOf(), "")
        // Three video downloads through cachePool, each tagged with a StreamSegment marked video,
        // feed the bitrate statistics; each response is closed once executed.
        repeat(3) {
            val url = server.url("/v$it.ts")
            // The body of "/v0.ts" is "segment /v0.ts" (14 characters) repeated 2000 times, which
            // is 28,000 bytes per sample.
            val sample = StreamSegment(url.toString(), it + 1, ManifestType.ManifestTypeBitrate, video, -1, -1)
            sample.video = true
            cache.cachePool.execute(Request.Builder().url(url).tag(sample).build()).response.close()
        }
        // All three samples are counted, and their mean falls below the required 100.
        assertEquals(3L, config.bitrateStatistics.count)
        assertTrue(config.bitrateStatistics.mean < 100.0)

        // The player is still served, but no read-ahead starts while the cache is throttled.
        assertTrue(cache.findCachedStream(segment(1), true))
        // No read-ahead job, and only the requested segment 1 reaches disk.
        assertNull(readAheadJob())
        assertEquals(listOf(1), (1..8).filter { onDisk(it) })
    }
}
