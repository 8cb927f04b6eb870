/*
 * Runs ProxyController on the loopback interface in front of a MockWebServer origin that has one
 * variant with four 6-second segments, and fetches through it with a plain OkHttpClient. manager
 * sets the A/B override, builds the session manager, and waits for the Unregistered state.
 * startProxy then performs the session and parse steps itself, starts the proxy, and attaches a
 * ProxyStreamSource whose base is the proxy's own port. Tests follow the player's order of
 * requests: virtual asset, variant playlist, then segments. They check the bytes served, disk
 * mirroring, observer reports, idle restarts, 404 answers and throttled writes.
 */
package app.proxy

import android.content.Context
import app.manifest.PlayAssureResolver
import app.manifest.ProgressStreamItem
import app.manifest.StreamSegment
import app.storage.CacheStorage
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.playassure.PlayAssureConfigImpl
import com.briridor.playassure.PlayAssureEngineState
import com.briridor.playassure.PlayAssureManager
import com.briridor.playassure.SilentStatus
import com.briridor.playassure.idleMainLooperUntil
import com.briridor.playassure.PlayAssureStatusInfoImpl
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.BufferedSource
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import okhttp3.mockwebserver.MockResponse as OriginResponse

/**
 * The proxy against a mockwebserver origin, behind the licence check: the licence stand-in never
 * passes, so the test runs the resolver's parse itself, as startSDKProcessing does once it has.
 */
@RunWith(RobolectricTestRunner::class)
class ProxyControllerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Used to write AB_KEY before each manager is built and to clear it afterwards.
     */
    private val settings = ISettingsRepository.getInstance(context)
    private val origin = MockWebServer()
    /**
     * Every path the origin receives, so tests can count fetches of a given segment.
     */
    private val originPaths = CopyOnWriteArrayList<String>()
    private val states = CopyOnWriteArrayList<PlayAssureEngineState>()
    private val bitrateChanges = CopyOnWriteArrayList<PlayAssureStatusInfoImpl>()
    /**
     * Read by idleUntil on the test thread while the observer updates it.
     */
    @Volatile private var progressReports = 0
    /** The origin answers 404 for segment 4, the first one read ahead after segment 1. */
    @Volatile private var seg4Missing = false
    /**
     * 30,000 deterministic bytes, served as segment 1 and compared byte for byte.
     */
    private val seg1 = ByteArray(30_000) { (it % 251).toByte() }
    private val client = OkHttpClient()
    private val observer = object : SilentStatus() {
        override fun reportEngineStatusChanged(state: PlayAssureEngineState) { states.add(state) }
        override fun bitrateChangeReported(info: PlayAssureStatusInfoImpl) { bitrateChanges.add(info) }
        override fun progressReported(info: PlayAssureStatusInfoImpl) { progressReports++ }
    }

    /**
     * Returns the origin body for a path, or null, which becomes a 404; only segments 1 and 4 have
     * bodies, so segments 2 and 3 always get 404.
     */
    private fun originFiles(path: String): OriginResponse? = when (path) {
        "/master.m3u8" -> OriginResponse().setBody(
            "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=640x360\nlow/index.m3u8\n")
        "/low/index.m3u8" -> OriginResponse().setBody(
            "#EXTM3U\n#EXT-X-TARGETDURATION:6\n" + (1..4).joinToString("") { "#EXTINF:6.0,\nseg$it.ts\n" } + "#EXT-X-ENDLIST\n")
        "/low/seg1.ts" -> OriginResponse().setBody(Buffer().write(seg1))
        "/low/seg4.ts" -> if (seg4Missing) null else OriginResponse().setBody("fourth")
        else -> null
    }

    /**
     * Advances the Robolectric main looper until the condition holds, and fails with the states
     * reported so far.
     */
    private fun idleUntil(condition: () -> Boolean) = idleMainLooperUntil({ "condition not reached; states $states" }, condition)

    @After
    fun tearDown() {
        // Clears the override so it does not carry over into other tests.
        settings.setRegistryValue(AB_KEY, null)
        origin.shutdown()
    }

    private fun manager(idleSeconds: Int = 10): PlayAssureManager {
        origin.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): OriginResponse {
                originPaths.add(request.path!!)
                return originFiles(request.path!!) ?: OriginResponse().setResponseCode(404)
            }
        }
        // The override is written before the manager is constructed.
        settings.setRegistryValue(AB_KEY, "1")
        val sourceUrl = origin.url("/master.m3u8").toString()
        val manager = PlayAssureManager(context, sourceUrl,
            PlayAssureConfigImpl(observer, null, 0L, 5, 0, null, null, null, false, -1.0, 4, idleSeconds, 50, false))
        // Waits for the Unregistered report before the disk stats are registered.
        idleUntil { PlayAssureEngineState.Unregistered in states }
        // Enough free disk (Robolectric reports none), so segments are mirrored, not passed through.
        ShadowStatFs.registerStats(CacheStorage.rootPath, 1_000_000, 1_000_000, 1_000_000)
        return manager
    }

    /** A PlayAssure session whose manifest the resolver has parsed, and a proxy serving it. */
    private fun startProxy(idleSeconds: Int = 10): Triple<PlayAssureManager, PlayAssureResolver, ProxyController> {
        val manager = manager(idleSeconds)
        val sourceUrl = manager.sourceURL
        // startSDKProcessing's steps past the licence check
        val sessionId = manager.cacheManager.sessionId
        // The session folder must exist before the parse writes playlists into it.
        File("${CacheStorage.rootPath}/$sessionId").mkdirs()
        manager.internalConfig.cacheInstanceId = sessionId
        val resolver = PlayAssureResolver(sourceUrl, manager.internalConfig, manager.cacheManager, manager.eventRepository, Dispatchers.IO, null)
        manager.parsingManager = resolver
        resolver.manifestParsingStatus.value = ParsingStatus.InProcess
        runBlocking(resolver.dispatcher) { resolver.parseManifest() }
        // Stops the test here if the parse failed.
        assertEquals(ParsingStatus.Success, resolver.manifestParsingStatus.value)

        val proxy = ProxyController(manager)
        // Binds to loopback; the port is read from the proxy after start.
        proxy.start(InetAddress.getLoopbackAddress())
        // The stream source is given the origin URL and the proxy's own address as its base.
        proxy.streamSource = ProxyStreamSource(sourceUrl, "http://localhost:${proxy.port}", manager)
        return Triple(manager, resolver, proxy)
    }

    private fun get(proxy: ProxyController, path: String) =
        client.newCall(Request.Builder().url("http://localhost:${proxy.port}/$path").build()).execute()

    /**
     * Fails unless the status is 200, and returns the body as text.
     */
    private fun text(proxy: ProxyController, path: String) = get(proxy, path).use {
        assertEquals(path, 200, it.code)
        it.body!!.string()
    }

    /**
     * Fetches the virtual asset and its variant playlist, both rewritten to proxy URLs; returns the
     * variant's uuid and the path of its first segment.
     */
    private fun playlists(proxy: ProxyController, resolver: PlayAssureResolver): Pair<String, String> {
        // The master playlist is requested by the main manifest's uuid.
        val master = text(proxy, "virtualasset.m3u8?sa=1&mid=${resolver.manifestStream.uuid}")
        assertTrue(master, master.startsWith("#EXTM3U"))
        assertFalse(master, master.contains("http"))
        // Exactly one variant line, which is also a path the proxy accepts.
        val variantLine = master.lines().single { it.contains("?sa=1&mid=") }
        val media = text(proxy, variantLine)
        assertFalse(media, media.contains("http"))
        // The variant's uuid, taken from after mid=, and its first segment line.
        return variantLine.substringAfter("mid=") to media.lines().first { it.startsWith("seg1.ts?sa=1&sid=") }
    }

    /** The first segment, served with the origin's bytes; the request made its item. */
    private fun firstSegment(manager: PlayAssureManager, proxy: ProxyController, variantId: String, path: String): StreamSegment {
        // The served bytes must equal the origin's bytes.
        assertArrayEquals(seg1, get(proxy, path).use { assertEquals(200, it.code); it.body!!.bytes() })
        val variant = manager.internalConfig.findItemForUuid(variantId) as ProgressStreamItem
        // The request attached a StreamSegment as the parent of the variant's first segment info.
        return variant.segments[0].parent as StreamSegment
    }

    @Test
    fun servesRewrittenPlaylistsAndMirroredSegments() {
        val (manager, resolver, proxy) = startProxy()
        val (variantId, seg1Line) = playlists(proxy, resolver)

        // A segment comes with the origin's bytes, and its mirror is then saved to disk.
        val segment = firstSegment(manager, proxy, variantId, seg1Line)
        // Released, written to disk, and its mirror dropped.
        idleUntil { segment.released && segment.existsOnDisk() && segment.mirror == null }
        // The player's request set the last video segment and reported the bitrate.
        idleUntil { bitrateChanges.size == 1 }
        assertSame(segment, manager.lastVideoSegmentRequested)
        // The copy on disk equals the origin's bytes.
        assertArrayEquals(seg1, segment.openSource().use { it.readByteArray() })

        // A second request is served from disk: the origin is not asked again.
        val originRequests = originPaths.count { it == "/low/seg1.ts" }
        // Exactly one origin fetch of segment 1 so far.
        assertEquals(1, originRequests)
        assertArrayEquals(seg1, get(proxy, seg1Line).use { it.body!!.bytes() })
        // The second request leaves the origin count unchanged.
        assertEquals(originRequests, originPaths.count { it == "/low/seg1.ts" })
        // Same bitrate again: progress, no change.
        idleUntil { progressReports > 0 }
        // Still one bitrate change: the repeat request reported progress only.
        assertEquals(1, bitrateChanges.size)

        proxy.close()
        manager.shutdownSync()
    }

    @Test
    fun idleProxyRestartsItemsWithFailedDownloads() {
        // Set before the proxy starts, so the first read-ahead of segment 4 gets a 404.
        seg4Missing = true
        // A 2-second idle limit, so the idle check fires within the test.
        val (manager, resolver, proxy) = startProxy(idleSeconds = 2)
        manager.cacheManager.networkReachable = true
        val (variantId, seg1Line) = playlists(proxy, resolver)
        val segment = firstSegment(manager, proxy, variantId, seg1Line)
        idleUntil { manager.lastVideoSegmentRequested === segment }
        // The read-ahead of segment 4 failed at the origin: the variant has a failed download.
        idleUntil { segment.hasFailedDownloads() }
        seg4Missing = false
        // Over 2 s without requests: the idle check restarts the item, which fetches segment 4 again.
        idleUntil { proxy.restartPending }
        idleUntil { !segment.hasFailedDownloads() }
        // Two origin requests for segment 4: the failed one and the one after the restart.
        assertEquals(2, originPaths.count { it == "/low/seg4.ts" })
        assertSame(segment, manager.lastVideoSegmentRequested)
        get(proxy, seg1Line).close()
        // A new player request clears restartPending.
        assertFalse(proxy.restartPending)
        proxy.close()
        manager.shutdownSync()
    }

    @Test
    fun unknownRequestGets404AndCloseStopsServer() {
        val (manager, _, proxy) = startProxy()
        // A path outside the scheme, an unknown uuid, and a path without the sa flag all get 404.
        for (path in listOf("favicon.ico", "index.m3u8?sa=1&mid=unknown", "index.m3u8?mid=x")) {
            get(proxy, path).use { assertEquals(path, 404, it.code) }
        }
        proxy.close()
        assertTrue(proxy.stopped)
        try {
            // Connecting must fail once the listening socket has been closed.
            Socket(InetAddress.getLoopbackAddress(), proxy.port).close()
            fail("server still accepts")
        } catch (expected: IOException) {
        }
        manager.shutdownSync()
    }

    @Test
    fun throttledBodyIsWrittenInChunksThenPushed() {
        // Only the manager is built, because the response below is queued directly and needs no
        // parse.
        val manager = manager()
        val proxy = ProxyController(manager)
        proxy.start(InetAddress.getLoopbackAddress())
        val pushed = CopyOnWriteArrayList<String>()
        val response = MockResponse().apply {
            runBlocking {
                // A 10-byte body with a handler that records what is left of the source once the
                // body has been streamed.
                setStreamedBody(Buffer().writeUtf8("0123456789"), 10, object : SourceHandler() {
                    override fun handle(source: BufferedSource) { pushed.add(source.readUtf8()) }
                })
            }
            // 4 bytes per 150 ms period.
            throttleBytesPerPeriod = 4
            throttlePeriod = 150
            throttlePeriodUnit = TimeUnit.MILLISECONDS
        }
        // The queued response answers the next request, whatever its path.
        proxy.streamSource.responseQueue.add(response)
        val start = System.nanoTime()
        assertEquals("0123456789", text(proxy, "any"))
        // 4 + 4 + 2 bytes: two pauses
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(300))
        idleUntil { pushed.isNotEmpty() }
        // The handler received the source already drained, so it read an empty string.
        assertEquals(listOf(""), pushed)
        proxy.close()
        manager.shutdownSync()
    }

    private companion object {
        /**
         * The registry key for the A/B playback percentage override; manager writes it and
         * tearDown clears it.
         */
        const val AB_KEY = "a_b_playback_percentage_override"
    }
}
