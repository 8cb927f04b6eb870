package app.cache

import app.manifest.AudioSubManifest
import app.manifest.CachedSegmentInfo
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
    private val server = MockWebServer()
    private val events = EventRepository()
    private lateinit var audio: AudioSubManifest
    private lateinit var cache: CacheManager

    private fun setUp(config: com.briridor.playassure.PlayAssureConfigImpl) {
        config.mirrorSource = false
        audio = AudioSubManifest(server.url("/a.m3u8").toString(), mapOf("name" to "en", "group-id" to "aud"), "")
        (1..8).forEach { audio.segmentList.add(CachedSegmentInfo(it, server.url("/s$it.ts").toString())) }
        config.addStreamItem(audio)
        // Built before the repository exists, as PlayAssureManager does; the repository follows.
        cache = CacheManager(config, null, Dispatchers.IO)
        cache.repository = events
        cache.networkReachable = true
    }

    @Before
    fun start() {
        CacheStorage.rootPath = tmp.root.absolutePath
        ShadowStatFs.registerStats(tmp.root, 1_000_000, 1_000_000, 1_000_000)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = "segment ${request.path}".repeat(2000)
                return if (request.path == "/bad.ts") {
                    MockResponse().setBody(body).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                } else if (request.path == "/missing.ts") {
                    MockResponse().setBody(body).setResponseCode(404)
                } else {
                    MockResponse().setBody(body).setHeadersDelay(20, TimeUnit.MILLISECONDS)
                }
            }
        }
    }

    @After
    fun stop() = server.shutdown()

    private fun segment(index: Int) = StreamSegment(audio.segments[index - 1], audio.manifestType, audio, cache.sessionId)

    private fun onDisk(index: Int) = File(tmp.root, segment(index).getPlaylistPath()!!).exists()

    private fun readAheadJob() = cache.config.audioStreamCacheProcessingControl.job

    @Test
    fun playerRequestReadsAheadToDiskAndCountsTheSegments() = runBlocking {
        setUp(testConfig())
        assertTrue(cache.findCachedStream(segment(1), true))
        readAheadJob()!!.join()

        assertEquals(listOf(1, 4, 5, 6), (1..8).filter { onDisk(it) })
        assertEquals(4, audio.downloadedCount)
        assertTrue(audio.segments[3].parent!!.released)
    }

    @Test
    fun readAheadWhileOfflineIsQueuedAndRunsWhenTheNetworkReturns() = runBlocking {
        setUp(testConfig())
        cache.networkReachable = false
        assertTrue(cache.findCachedStream(segment(1), true))
        assertNull(readAheadJob())
        assertEquals(1, cache.pendingItems.size)
        assertFalse(onDisk(4))

        cache.networkReachable = true
        cache.processQueuedRequests()
        readAheadJob()!!.join()
        assertTrue(cache.pendingItems.isEmpty())
        assertEquals(listOf(1, 4, 5, 6), (1..8).filter { onDisk(it) })
    }

    @Test
    fun failedDownloadLeavesNoPartialFileAndIsRecorded() = runBlocking {
        setUp(testConfig())
        audio.segmentList[1] = CachedSegmentInfo(2, server.url("/bad.ts").toString())
        val item = segment(2)

        assertFalse(cache.findCachedStream(item, true))
        assertFalse(File(tmp.root, item.getPlaylistPath()!!).exists())
        assertFalse(item.released)
        assertEquals(1, events.events.size)
        assertNull(readAheadJob())

        // A player request answered 404 fails and leaves no connection held by its response.
        audio.segmentList[2] = CachedSegmentInfo(3, server.url("/missing.ts").toString())
        assertFalse(cache.findCachedStream(segment(3), false))
        val pool = cache.cachePool.client.connectionPool
        assertEquals(pool.connectionCount(), pool.idleConnectionCount())
    }

    @Test
    fun slowDownloadsThrottleTheCacheAndSuspendReadAhead() = runBlocking {
        val config = testConfig(requiredCacheMbps = 100.0, window = 3)
        setUp(config)
        val video = ProgressStreamItem(server.url("/v.m3u8").toString(), StreamItemType.SubManifest,
            ManifestType.ManifestTypeBitrate, mapOf(), "")
        repeat(3) {
            val url = server.url("/v$it.ts")
            val sample = StreamSegment(url.toString(), it + 1, ManifestType.ManifestTypeBitrate, video, -1, -1)
            sample.video = true
            cache.cachePool.execute(Request.Builder().url(url).tag(sample).build()).response.close()
        }
        assertEquals(3L, config.bitrateStatistics.count)
        assertTrue(config.bitrateStatistics.mean < 100.0)

        // The player is still served, but no read-ahead starts while the cache is throttled.
        assertTrue(cache.findCachedStream(segment(1), true))
        assertNull(readAheadJob())
        assertEquals(listOf(1), (1..8).filter { onDisk(it) })
    }
}
