/*
 * Runs the resolver's full manifest parse against a MockWebServer whose dispatcher serves whatever
 * body a test stored in bodies under a path, and 404 for any other path. resolve repeats the setup
 * steps a session needs before parsing: the network flag, the session folder, cacheInstanceId, and
 * InProcess status. It then runs parseManifest on the resolver's dispatcher. The observer records
 * each success or failure report. The tests read the saved local playlists, check the items in the
 * config, and map proxy-style request paths back to segments and origin URLs with getItemForUrl
 * and getUrlForItem.
 */
package app.manifest

import app.cache.CacheManager
import app.storage.CacheStorage
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.utility.DiskUtils
import com.briridor.playassure.PlayAssureConfigImpl
import com.briridor.playassure.PlayAssureError
import com.briridor.playassure.SilentStatus
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The resolver behind the licence check (the stand-in never passes it): built and run as
 * PlayAssureManager.startSDKProcessing does after the check, against a mockwebserver origin.
 */
@RunWith(RobolectricTestRunner::class)
class PlayAssureResolverTest {
    @get:Rule val tmp = TemporaryFolder()
    private val origin = MockWebServer()
    /**
     * Maps a request path to its body; paths absent from it get 404, which is how /missing.m3u8
     * fails.
     */
    private val bodies = mutableMapOf<String, String>()
    /**
     * Copy-on-write lists, since reports can arrive on the IO dispatcher rather than the test
     * thread.
     */
    private val successes = CopyOnWriteArrayList<Unit>()
    private val fails = CopyOnWriteArrayList<String>()
    private val observer = object : SilentStatus() {
        override fun reportParsingSuccess() { successes.add(Unit) }
        override fun reportParsingFail(error: PlayAssureError, message: String) { fails.add(message) }
    }

    @Before fun setUp() {
        // Must be set before resolve, because the session folder and the saved playlists are
        // placed under this root.
        CacheStorage.rootPath = tmp.root.path
        origin.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                bodies[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
    }

    @After fun tearDown() { origin.shutdown() }

    /** As startSDKProcessing: the session folder, the resolver, InProcess, then parseManifest(). */
    private fun resolve(path: String): PlayAssureResolver {
        // Positional config arguments, with the observer as the receiver of the parse reports.
        val config = PlayAssureConfigImpl(observer, null, 0L, 5, 0, null, null, null, false, -1.0, 4, 10, 50, false)
        val cacheManager = CacheManager(config, null, Dispatchers.IO)
        cacheManager.networkReachable = true // as the manager's network callback sets it
        // The session folder is created before parsing writes playlists into it.
        DiskUtils.mkdirs(File("${CacheStorage.rootPath}/${cacheManager.sessionId}"))
        // The config's instance id matches the manager's session id, so the saved paths point into
        // that folder.
        config.cacheInstanceId = cacheManager.sessionId
        val resolver = PlayAssureResolver(origin.url(path).toString(), config, cacheManager, null, Dispatchers.IO, null)
        // Marked InProcess before the parse; the tests expect it to end as Success or Failure.
        resolver.manifestParsingStatus.value = ParsingStatus.InProcess
        // Runs on the resolver's own dispatcher and blocks until the parse returns.
        runBlocking(resolver.dispatcher) { resolver.parseManifest() }
        return resolver
    }

    /**
     * Reads the local playlist the resolver wrote for the item.
     */
    private fun saved(item: StreamItem) = File(tmp.root, item.getPlaylistPath()!!).readText()

    /**
     * A VOD media playlist with one 4-second EXTINF per name, closed by ENDLIST.
     */
    private fun media(vararg segments: String) =
        "#EXTM3U\n#EXT-X-TARGETDURATION:4\n" + segments.joinToString("") { "#EXTINF:4.0,\n$it\n" } + "#EXT-X-ENDLIST\n"

    /**
     * Two variants at 800 kbit/s and 1.6 Mbit/s, each with two segments whose bodies name their
     * level.
     */
    private fun hlsOrigin() {
        bodies["/hls/master.m3u8"] = """
            #EXTM3U
            #EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360
            low/index.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=1600000,RESOLUTION=1280x720
            high/index.m3u8
            """.trimIndent()
        for (level in listOf("low", "high")) {
            bodies["/hls/$level/index.m3u8"] = media("s1.ts", "s2.ts")
            bodies["/hls/$level/s1.ts"] = "segment-1-$level"
            bodies["/hls/$level/s2.ts"] = "segment-2-$level"
        }
    }

    @Test fun hlsSourceParsesToItemsAndLocalPlaylists() {
        hlsOrigin()
        val resolver = resolve("/hls/master.m3u8")
        assertEquals(ParsingStatus.Success, resolver.manifestParsingStatus.value)
        assertEquals(ParsingStatus.Success, resolver.subManifestParsingStatus.value)
        // A single success report covers the master playlist and both variants.
        assertEquals(1, successes.size)
        assertTrue(fails.toString(), fails.isEmpty())
        assertTrue(resolver.config.isHls && resolver.manifestStream.isHls)
        // Sorted so the checks do not depend on the order of videoStreams.
        val variants = resolver.config.videoStreams.sortedBy { it.bandwidth }
        assertEquals(listOf(800000L, 1600000L), variants.map { it.bandwidth })
        val master = saved(resolver.manifestStream)
        for (variant in variants) {
            // The master playlist points at each variant by mid= and the variant's uuid.
            assertTrue(master, master.contains("sa=1&mid=${variant.uuid}"))
            assertEquals(2, variant.segments.size)
            // The second segment's line carries sid, idx=2, and the isv flag of a video segment.
            assertTrue(saved(variant).contains("s2.ts?sa=1&sid=${variant.uuid}&idx=2&isv"))
        }
    }

    @OptIn(ExperimentalTime::class)
    @Test fun localRequestResolvesToSegmentAndOrigin() {
        hlsOrigin()
        val resolver = resolve("/hls/master.m3u8")
        val low = resolver.config.videoStreams.minBy { it.bandwidth }
        // The request line the player sends for the second segment, as the local playlist names it.
        val line = saved(low).lines().first { it.startsWith("s2.ts?") }
        // The path resolves through its uuid and idx to the low variant's second segment, marked
        // as video.
        val segment = runBlocking { resolver.getItemForUrl("/$line") } as StreamSegment
        assertEquals(origin.url("/hls/low/s2.ts").toString(), segment.sourceUrl)
        assertEquals(2, segment.index)
        assertTrue(segment.video)
        assertEquals(origin.url("/hls/low/s2.ts").toString(), runBlocking { resolver.getUrlForItem("/$line") })
        // A mid= path resolves to the main manifest item itself.
        assertEquals(resolver.manifestStream, runBlocking { resolver.getItemForUrl("/virtualasset.m3u8?sa=1&mid=${resolver.manifestStream.uuid}") })

        // An index past the last segment and an unknown uuid resolve to nothing.
        for (bad in listOf("/s9.ts?sa=1&sid=${low.uuid}&idx=9&isv", "/s1.ts?sa=1&sid=unknown&idx=1&isv")) {
            // Both lookups give null for both bad paths.
            assertNull(bad, runBlocking { resolver.getItemForUrl(bad) })
            assertNull(bad, runBlocking { resolver.getUrlForItem(bad) })
        }
        // Without the "sa" flag it is no PlayAssure URL.
        try {
            // Expected to throw IllegalArgumentException rather than return null.
            runBlocking { resolver.getItemForUrl("/s1.ts?sid=${low.uuid}&idx=1") }
            fail("url without sa accepted")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test fun dashSourceParsesToItemsAndLocalManifest() {
        bodies["/dash/stream.mpd"] = """
            <?xml version="1.0" encoding="UTF-8"?>
            <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT8S">
             <Period id="p0">
              <AdaptationSet mimeType="video/mp4">
               <SegmentTemplate media="v_${'$'}RepresentationID${'$'}_${'$'}Number${'$'}.m4s" initialization="v_${'$'}RepresentationID${'$'}_init.mp4" duration="4000" timescale="1000"/>
               <Representation id="v1" bandwidth="1000000"/>
               <Representation id="v2" bandwidth="2000000"/>
              </AdaptationSet>
             </Period>
            </MPD>
            """.trimIndent()
        // Only v1's second segment has a body; the test maps its request to this origin URL.
        bodies["/dash/v_v1_2.m4s"] = "segment-2-v1"
        val resolver = resolve("/dash/stream.mpd")
        assertEquals(ParsingStatus.Success, resolver.manifestParsingStatus.value)
        assertEquals(ParsingStatus.Success, resolver.subManifestParsingStatus.value)
        assertEquals(1, successes.size)
        assertTrue(fails.toString(), fails.isEmpty())
        assertTrue(!resolver.config.isHls && !resolver.manifestStream.isHls)
        // mediaPresentationDuration PT8S is read as 8000 ms.
        assertEquals(8000L, resolver.config.mpdDuration)
        val videos = resolver.config.videoStreams.sortedBy { it.bandwidth }
        assertEquals(listOf(1000000L, 2000000L), videos.map { it.bandwidth })
        // 8 s at 4000/1000 = 4 s per segment gives two segments for each representation.
        assertEquals(listOf(2, 2), videos.map { it.segments.size })
        val mpd = saved(resolver.manifestStream)
        assertTrue(mpd, mpd.contains("<MPD") && mpd.contains("sa=1") && !mpd.contains("http"))
        assertEquals(origin.url("/dash/v_v1_2.m4s").toString(), runBlocking {
            // Template form: sid is v1's uuid and idx=2 fills $Number$, which maps to v_v1_2.m4s
            // at the origin.
            resolver.getUrlForItem("/segment?sa=1&sid=${videos[0].uuid}&isv&idx=2")
        })
    }

    @Test fun missingOrMalformedSourceFails() {
        bodies["/bad.m3u8"] = "<html>not a manifest</html>"
        // A STREAM-INF tag with no URI line after it.
        bodies["/broken.m3u8"] = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1280000"
        for (path in listOf("/missing.m3u8", "/bad.m3u8", "/broken.m3u8")) {
            // Cleared for each path so that each path must produce exactly one fail report.
            fails.clear()
            val resolver = resolve(path)
            assertEquals(path, ParsingStatus.Failure, resolver.manifestParsingStatus.value)
            assertEquals(path, 1, fails.size)
            assertTrue(resolver.config.videoStreams.isEmpty())
        }
        // No success report across all three paths.
        assertTrue(successes.isEmpty())
    }
}
