/*
 * Parses HLS master and media playlists from in-memory okio buffers and checks both the stream
 * items produced and the rewritten playlists saved under a temporary cache root. Master text goes
 * through PlaylistParser, with items gathered from its itemFlowView until the CachedManifest
 * arrives; media text goes through InlinePlaylistParser on a ready variant. Saved playlists are
 * expected to hold no absolute URLs: each reference becomes a relative name whose query carries
 * the item uuid, plus an index for media playlists.
 */
package hls.parser

import app.manifest.AudioSubManifest
import app.manifest.CachedManifest
import app.manifest.CcSubManifest
import app.manifest.StreamInfBitrateStream
import app.manifest.StreamItem
import app.storage.CacheStorage
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PlaylistParserTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Points CacheStorage at the temporary folder before each test, so saved playlists land there
     * and are removed afterwards.
     */
    @Before fun setUp() { CacheStorage.rootPath = tmp.root.path }

    /**
     * Reads the file at the item's playlist path, resolved against the cache root; the item must
     * already have been saved there.
     */
    private fun saved(item: StreamItem) = File(tmp.root, item.getPlaylistPath()!!).readText()

    /** Parses a master playlist as HlsParseAction does: collector first, then the parse. */
    private fun parseMaster(text: String): Pair<ParserResultState, List<StreamItem>> = runBlocking {
        val parser = PlaylistParser(Buffer().writeUtf8(text), CachedManifest("http://localhost/hls/master.m3u8", "sess"))
        val items = mutableListOf<StreamItem>()
        // UNDISPATCHED runs the collector up to its first suspension at once, so it is subscribed
        // before parse emits; cancelling on the CachedManifest ends the collection, which lets
        // join return.
        val job = launch(start = CoroutineStart.UNDISPATCHED) {
            parser.itemFlowView.collect { items.add(it); if (it is CachedManifest) cancel() }
        }
        val result = parser.parse()
        job.join()
        result to items
    }

    /**
     * The base URL ends in a slash, so relative references in this variant's playlist resolve
     * inside /hls/low/.
     */
    private fun variant() = StreamInfBitrateStream("http://localhost/hls/low/index.m3u8", "low/index.m3u8",
        mapOf("bandwidth" to "1280000"), "http://localhost/hls/low/").apply { localPath = "sess"; markReady() }

    @Test fun masterYieldsVariantsAudioAndSubtitlesWithProxyUrls() {
        val (result, items) = parseMaster("""
            #EXTM3U
            #EXT-X-VERSION:4
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",NAME="English",LANGUAGE="en",URI="audio/en.m3u8"
            #EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="subs",NAME="English",LANGUAGE="en",URI="http://localhost/hls/subs/en.m3u8"
            #EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=640x360,AUDIO="aud",SUBTITLES="subs"
            low/index.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=2560000,RESOLUTION=1280x720,AUDIO="aud",SUBTITLES="subs"
            http://localhost/hls/high/index.m3u8
            """.trimIndent())
        assertTrue(result.success)
        val audio = items.filterIsInstance<AudioSubManifest>().single()
        val cc = items.filterIsInstance<CcSubManifest>().single()
        val variants = items.filterIsInstance<StreamInfBitrateStream>()
        assertEquals("http://localhost/hls/audio/en.m3u8", audio.sourceUrl)
        assertEquals(listOf("http://localhost/hls/low/index.m3u8", "http://localhost/hls/high/index.m3u8"), variants.map { it.sourceUrl })
        assertEquals(1280000L, variants[0].bandwidth)
        // The CachedManifest comes last, and its content length equals the length of its saved
        // text.
        val main = items.last() as CachedManifest
        val text = saved(main)
        assertEquals(text.length.toLong(), main.contentLength)
        assertFalse(text, text.contains("http"))
        for (item in variants + audio + cc) assertTrue(text, text.contains("?sa=1&mid=${item.uuid}"))
        // The absolute high-variant URL is saved as just its last part, index.m3u8, on a line of
        // its own.
        assertTrue(text, text.contains("\nindex.m3u8?sa=1&mid=${variants[1].uuid}\n"))
    }

    @Test fun mediaPlaylistRewritesSegmentsKeyAndMap() = runBlocking {
        val item = variant()
        val result = InlinePlaylistParser(Buffer().writeUtf8("""
            #EXTM3U
            #EXT-X-TARGETDURATION:6
            #EXT-X-MAP:URI="init.mp4",BYTERANGE="720@0"
            #EXTINF:6.0,
            #EXT-X-KEY:METHOD=AES-128,URI="http://localhost/keys/k1",IV=0x00000000000000000000000000000001
            #EXT-X-BYTERANGE:1000@720
            main.mp4
            #EXTINF:6.0,
            #EXT-X-KEY:METHOD=AES-128,URI="k720.key",IV=0x00000000000000000000000000000002
            #EXT-X-BYTERANGE:1000@1720
            main.mp4
            #EXT-X-ENDLIST
            """.trimIndent()), item).parsePlaylist()
        assertTrue(result.errorMessage, result.success)
        // The level is taken from TARGETDURATION, here 6.
        assertEquals(6, item.level)
        // BYTERANGE length@offset gives starts of 720 and 1720 and a length of 1000 for each.
        assertEquals(listOf(720, 1720), item.segments.map { it.byteRangeStart })
        assertEquals(1000, item.segments[1].byteRangeLength)
        assertEquals("http://localhost/hls/low/main.mp4", item.segments[0].segmentUrl)
        // The map goes to extras and the keys to variants, looked up by index; an absolute key URL
        // is kept, and a relative one resolves in /hls/low/.
        assertEquals("http://localhost/hls/low/init.mp4", item.extras[1]!!.segmentUrl)
        assertEquals("http://localhost/keys/k1", item.variants[1]!!.segmentUrl)
        assertEquals("http://localhost/hls/low/k720.key", item.variants[2]!!.segmentUrl)
        assertTrue(item.alternateUrl!!.isNotEmpty())
        val text = saved(item)
        val id = item.uuid
        // The map, keys and segments get misid, eid and sid queries with the item uuid and an idx;
        // the absolute key URL is cut to its last part, k1, and BYTERANGE tags are dropped.
        assertFalse(text, text.contains("http") || text.contains("BYTERANGE:"))
        assertTrue(text, text.contains("#EXT-X-MAP:URI=\"init.mp4?sa=1&misid=$id&idx=1\""))
        assertTrue(text, text.contains("URI=\"k1?sa=1&eid=$id&idx=1\""))
        assertTrue(text, text.contains("URI=\"k720.key?sa=1&eid=$id&idx=2\""))
        // Both segments are named main.mp4; the check finds the second one by its idx=2 and isv
        // flag.
        assertTrue(text, text.contains("\nmain.mp4?sa=1&sid=$id&idx=2&isv\n"))
    }

    @Test fun malformedPlaylistsFail() {
        // A STREAM-INF tag with no URI line after it fails the parse, yet the CachedManifest is
        // still emitted last, which also lets the collector in parseMaster stop.
        val (result, items) = parseMaster("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1280000")
        assertFalse(result.success)
        assertTrue(items.last() is CachedManifest)
        val item = variant()
        val media = runBlocking {
            // An AES-128 key with no URI fails the media parse, and nothing is written at the
            // item's playlist path.
            InlinePlaylistParser(Buffer().writeUtf8("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,IV=0x1\n"), item).parsePlaylist()
        }
        assertFalse(media.success)
        assertFalse(File(tmp.root, item.getPlaylistPath()!!).exists())
    }
}
