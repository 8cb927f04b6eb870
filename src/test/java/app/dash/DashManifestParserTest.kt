/*
 * Checks that DashManifestParser turns an MPD into stream items and writes a rewritten local copy
 * of it. parse starts a collector on sharedItemFlow with UNDISPATCHED start, so the collector is
 * already subscribed before parseManifest emits anything. The collector gathers every item and
 * cancels itself when the main CachedManifest arrives, which lets job.join() return. The main test
 * covers SegmentTemplate with $Number$ and with $Time$, SegmentList, and SegmentBase. It then
 * compares the attributes of the saved manifest with the proxy query formats.
 */
package app.dash

import app.manifest.CachedManifest
import app.manifest.DashStreamItem
import app.manifest.StreamItem
import app.manifest.StreamItemBitrate
import app.storage.CacheStorage
import com.briridor.common.manifeststream.ManifestType
import hls.parser.ParserResult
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
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashManifestParserTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Set before each parse, because the rewritten manifest is written under this root.
     */
    @Before fun setUp() { CacheStorage.rootPath = tmp.root.path }

    private val main = CachedManifest("http://localhost/dash/stream.mpd", "sess")

    /** Parses as DashParseAction does: collector first, then the parse. */
    private fun parse(text: String): Pair<ParserResult, List<StreamItem>> = runBlocking {
        val parser = DashManifestParser(Buffer().writeUtf8(text), main)
        val items = mutableListOf<StreamItem>()
        // UNDISPATCHED runs the collector until it suspends in collect, so on runBlocking's single
        // thread no emission from the parse can be missed.
        val job = launch(start = CoroutineStart.UNDISPATCHED) {
            // The main manifest is the last item emitted (see the check on items.last()), so
            // cancelling on it lets join() return.
            parser.sharedItemFlow.collect { items.add(it); if (it is CachedManifest) cancel() }
        }
        val result = parser.parseManifest()
        job.join()
        result to items
    }

    @Test fun mpdYieldsItemsForTemplateListAndBaseWithProxyUrls() {
        val (result, items) = parse("""
            <?xml version="1.0" encoding="UTF-8"?>
            <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT20S">
             <Period id="p0">
              <AdaptationSet mimeType="video/mp4">
               <SegmentTemplate timescale="1000"></SegmentTemplate>
               <Representation id="v1" bandwidth="1000000" codecs="avc1.4d401f">
                <SegmentTemplate media="v_${'$'}RepresentationID${'$'}_${'$'}Number${'$'}.m4s" initialization="v_${'$'}RepresentationID${'$'}_init.mp4" duration="4000" startNumber="3"/>
               </Representation>
              </AdaptationSet>
              <AdaptationSet mimeType="video/mp4">
               <SegmentList><Initialization sourceURL="v_init.mp4"/></SegmentList>
               <Representation id="v2" bandwidth="2000000">
                <SegmentList timescale="1000" duration="10000">
                 <Initialization sourceURL="v2/init.mp4"/>
                 <SegmentURL media="v2/s1.m4s"/>
                 <SegmentURL media="http://localhost/dash/v2/s2.m4s"/>
                </SegmentList>
               </Representation>
              </AdaptationSet>
              <AdaptationSet mimeType="audio/mp4" lang="en">
               <SegmentTemplate media="a_${'$'}Time${'$'}.m4s" initialization="a_init.mp4" timescale="1000">
                <SegmentTimeline><S t="0" d="10000" r="1"/></SegmentTimeline>
               </SegmentTemplate>
               <Representation id="a1" bandwidth="64000"/>
              </AdaptationSet>
              <AdaptationSet mimeType="audio/mp4" lang="fr">
               <SegmentBase timescale="1000"/>
               <Representation id="a2" bandwidth="64000">
                <BaseURL>fr.mp4</BaseURL>
                <SegmentBase indexRange="600-700"><Initialization range="0-599"/></SegmentBase>
               </Representation>
              </AdaptationSet>
             </Period>
            </MPD>
            """.trimIndent())
        assertTrue(result.errorMessage, result.success)
        // Four representations plus the main manifest.
        assertEquals(5, items.size)
        assertTrue(items.last() === main)
        // Representations are keyed by their id header; the main manifest is dropped first.
        val byId = items.dropLast(1).associateBy { it.headers["id"] }
        // timescale comes from the AdaptationSet's SegmentTemplate without media
        val v1 = byId["v1"] as StreamItemBitrate
        // startNumber 3 with 20 s of presentation at 4000/1000 = 4 s per segment gives five
        // segments, numbered 3 to 7.
        assertEquals((3..7).map { "http://localhost/dash/v_v1_$it.m4s" }, v1.segments.map { it.segmentUrl })
        // extras[1] holds the initialization segment, with $RepresentationID$ filled in.
        assertEquals("http://localhost/dash/v_v1_init.mp4", v1.extras[1]!!.segmentUrl)
        assertEquals(4, v1.level)
        val v2 = byId["v2"] as StreamItemBitrate
        // The relative and the absolute SegmentURL both come out as absolute URLs.
        assertEquals(listOf("http://localhost/dash/v2/s1.m4s", "http://localhost/dash/v2/s2.m4s"), v2.segments.map { it.segmentUrl })
        // its own Initialization, not the AdaptationSet's
        assertEquals("http://localhost/dash/v2/init.mp4", v2.extras[1]!!.segmentUrl)
        val a1 = byId["a1"] as DashStreamItem
        assertEquals(ManifestType.ManifestTypeAudio, a1.manifestType)
        // The S element t=0 d=10000 r=1 repeats once, so $Time$ takes the values 0 and 10000.
        assertEquals(listOf("http://localhost/dash/a_0.m4s", "http://localhost/dash/a_10000.m4s"), a1.segments.map { it.segmentUrl })
        // mimeType on the AdaptationSet only, before its SegmentBase: still audio, not a video bitrate stream
        val a2 = byId["a2"]!!
        assertFalse(a2 is StreamItemBitrate)
        assertEquals(ManifestType.ManifestTypeAudio, a2.manifestType)
        // SegmentBase yields a single segment: the BaseURL file resolved against the manifest URL.
        assertEquals("http://localhost/dash/fr.mp4", a2.segments.single().segmentUrl)

        // &amp; is unescaped so that the checks below can use a plain &.
        val text = File(tmp.root, main.getPlaylistPath()!!).readText().replace("&amp;", "&")
        // contentLength equals the number of bytes written to disk.
        assertEquals(main.contentLength, File(tmp.root, main.getPlaylistPath()!!).length())
        // No origin URL remains in the saved manifest.
        assertFalse(text, text.contains("http"))
        // Each representation's id attribute is replaced by its item's uuid.
        for (item in listOf(v1, v2, a1, a2)) assertTrue(text, text.contains("id=\"${item.uuid}\""))
        // Template attributes keep their $...$ placeholders and gain the query markers;
        // SegmentList entries and the BaseURL name the item's uuid directly.
        assertTrue(text, text.contains("media=\"segment?sa=1&sid=${'$'}RepresentationID${'$'}&isv&idx=${'$'}Number${'$'}\""))
        assertTrue(text, text.contains("initialization=\"initsegment?sa=1&sid=0&misid=${'$'}RepresentationID${'$'}&isv&idx=1\""))
        assertTrue(text, text.contains("media=\"segment?sa=1&sid=${'$'}RepresentationID${'$'}&idx=0&ts=${'$'}Time${'$'}\""))
        assertTrue(text, text.contains("sourceURL=\"init.mp4?sa=1&sid=${v2.uuid}&idx=1&misid=${v2.uuid}&isv\""))
        assertTrue(text, text.contains("media=\"s2.m4s?sa=1&sid=${v2.uuid}&idx=2&isv\""))
        assertTrue(text, text.contains("<BaseURL>fr.mp4?sa=1&mid=${a2.uuid}&idx=1</BaseURL>"))
    }

    @Test fun malformedManifestFails() {
        // Input that is not an MPD fails, and only the main manifest is emitted, which still ends
        // the collector.
        val (result, items) = parse("<html><body/></html>")
        assertFalse(result.success)
        assertTrue(items.single() === main)
    }
}
