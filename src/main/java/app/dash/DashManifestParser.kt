/*
 * Reads a DASH MPD token by token with a pull parser and writes a rewritten copy through an XML
 * serializer into an in-memory Buffer, then copies that Buffer to the playlist file. parseManifest
 * walks the top level and hands AdaptationSet, Representation and segment elements to nested
 * functions. Each consumes tokens through its own end tag and returns a DashSegmentBase chained to
 * its parent for inherited URLs and attributes. Segment addresses become relative URLs with sa,
 * sid and idx parameters, and each finished Representation is emitted as a stream item. The shared
 * fields representation, period and baseUrl tie every step to document order.
 */
package app.dash

import app.disk.DiskCache
import app.manifest.CachedSegmentInfo
import app.manifest.DashSingleSegmentItem
import app.manifest.DashStreamItem
import app.manifest.DashTemplateStreamItem
import app.manifest.StreamItem
import app.manifest.StreamItemBitrate
import com.briridor.common.internal.dashparser.DashPeriod
import com.briridor.common.internal.dashparser.SegmentTimelineElement
import com.briridor.common.internal.dashparser.UrlTemplate
import com.briridor.common.internal.dashparser.copyAllAttributes
import com.briridor.common.internal.dashparser.copyAndModifyAttributes
import com.briridor.common.internal.dashparser.copyTagRecursive
import com.briridor.common.internal.dashparser.getAttributeValue
import com.briridor.common.internal.dashparser.isEndTag
import com.briridor.common.internal.dashparser.isStartTag
import com.briridor.common.internal.dashparser.parseNextText
import com.briridor.common.internal.exceptions.ParseException
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger
import com.briridor.exoplayer.com.google.android.exoplayer2.util.Util
import hls.parser.ParserResult
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import okio.Buffer
import okio.BufferedSource
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import org.xmlpull.v1.XmlSerializer

/**
 * Holds the state of one parse: data is consumed by parseManifest, and the fields below are
 * overwritten as the document is walked.
 */
class DashManifestParser(val data : BufferedSource, val streamItem : StreamItem){

    companion object  {
        // Marker for an unset time or duration
        private const val TIME_UNSET = -9223372036854775807L

        /**
         * Picks the stream type from the MIME type prefix, so "video/mp4" yields
         * ManifestTypeBitrate, while "text/vtt" throws ParseException because only audio, video,
         * subtitle and application prefixes are recognised.
         */
        private fun parseManifestType( mimeType : String) : ManifestType {
            return when {
                mimeType.startsWith("audio") -> ManifestType.ManifestTypeAudio
                mimeType.startsWith("video") -> ManifestType.ManifestTypeBitrate
                mimeType.startsWith("subtitle") -> ManifestType.ManifestTypeCC
                mimeType.startsWith("application") -> ManifestType.ManifestTypeApplication
                else -> throw ParseException("Unrecognized media type in dash manifest: $mimeType")
            }
        }

        /**
         * Attributes copied from Period, AdaptationSet and Representation elements into their
         * attribute maps; parseSegmentTemplate later reads timescale from the parent map when its
         * own tag has none.
         */
        val inheritableAttributeNames = listOf("mimeType", "id", "codecs", "width", "height", "lang", "bandwidth", "startNumber", "timescale", "duration")

        /**
         * Called with the parser on a SegmentTimeline start tag; copies the element to the
         * serializer and expands its S entries into one element per segment. An S entry is only
         * expanded when the next S arrives or the timeline ends, because a negative r means repeat
         * until the next entry's start, which is not known until then; for the last entry that
         * bound is the duration argument. Example: S t=0 d=2000 r=2 followed by S d=3000 gives
         * starts 0, 2000, 4000 and 6000.
         */
        suspend fun parseSegmentTimeline(parser : XmlPullParser, serializer : XmlSerializer, duration : Long) : ArrayList<SegmentTimelineElement> {
            var durationMs = TIME_UNSET
            var segmentRepeat = 0
            var hasSegment = false
            var currentTimeStamp : Long = 0
            val segmentTimeUs = arrayListOf<SegmentTimelineElement>()
            // Only the tag name is written here; the SegmentTimeline attributes are not copied.
            serializer.startTag(parser.namespace, parser.name)
            do {
                parser.nextToken()
                if (parser.eventType == XmlPullParser.TEXT) {
                    serializer.text(parser.text)
                } else if (parser.eventType == XmlPullParser.COMMENT) {
                    serializer.comment(parser.text)
                } else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                    serializer.ignorableWhitespace(parser.text)
                } else if (isStartTag(parser,"S")) {
                    // Without t the value is TIME_UNSET, which later keeps currentTimeStamp
                    // running on from the previous entry instead of jumping.
                    var segmentStart = getAttributeValue(parser, "t")?.toLong() ?: TIME_UNSET
                    if (hasSegment) {
                        // Expands the previous entry: r=2 gives 3 copies; r=-1 with the previous
                        // entry at 0, d=2000 and this entry at t=10000 gives ceilDivide(10000,
                        // 2000) = 5 copies. A count of zero or less adds nothing.
                        segmentRepeat = if (segmentRepeat >= 0) segmentRepeat + 1 else Util.ceilDivide(segmentStart - currentTimeStamp, durationMs).toInt()
                        for (count in 0 until segmentRepeat) {
                            segmentTimeUs.add(SegmentTimelineElement(currentTimeStamp, durationMs))
                            currentTimeStamp += durationMs
                        }
                    }
                    hasSegment = true
                    // Applied only after the previous entry is expanded, so its copies still use
                    // the old timestamp.
                    currentTimeStamp = if (segmentStart == TIME_UNSET) currentTimeStamp else segmentStart
                    durationMs = getAttributeValue(parser, "d")?.toLong() ?: TIME_UNSET
                    segmentRepeat = getAttributeValue(parser, "r")?.toInt() ?: 0
                    serializer.startTag(parser.namespace, parser.name)
                    copyAllAttributes(parser, serializer)


                } else if (isEndTag(parser, "S") || isEndTag(parser, "SegmentTimeline")) {
                    // Closing SegmentTimeline here also satisfies the loop condition, so its end
                    // tag is written before the loop exits.
                    serializer.endTag(parser.namespace, parser.name)
                }
                else if (isStartTag(parser)) {
                    // Any other nested element is copied unchanged.
                    copyTagRecursive(parser, serializer)
                }
            } while (!isEndTag(parser,"SegmentTimeline") && coroutineContext.isActive)
            // Flushes the last pending entry, bounded by the duration argument when its r is
            // negative; with no S entries the list stays empty.
            if (hasSegment) {
                val repeatCount = if (segmentRepeat>=0) segmentRepeat+1 else Util.ceilDivide(duration - currentTimeStamp, durationMs).toInt()
                for (i in 0 until repeatCount) {
                    segmentTimeUs.add(SegmentTimelineElement(currentTimeStamp, durationMs))
                    currentTimeStamp += durationMs
                }
            }

            return segmentTimeUs
        }
    }

    /**
     * Built once per instance; a factory failure is rethrown as RuntimeException, so construction
     * fails before parseManifest can run.
     */
    val parserFactory = try {
        XmlPullParserFactory.newInstance()
    } catch (e : XmlPullParserException) {
        throw RuntimeException("Couldn't create XmlPullParserFactory instance: ${e.message}")
    }
    /**
     * No replay and no buffer, so emit suspends until current collectors take the item, and items
     * emitted while nobody collects are lost; collectors have to subscribe through sharedItemFlow
     * before parseManifest runs.
     */
    private val itemFlow = MutableSharedFlow<StreamItem>()
    /**
     * Exposes the same mutable flow object, not a read-only view.
     */
    val sharedItemFlow = itemFlow

    /**
     * Starts as the source URL without its last path component; a BaseURL outside any Period
     * replaces it, and it is the fallback base for every segment base without a parent.
     */
    var baseUrl = ParserUtils.removeLastPathComponent(streamItem.sourceUrl)
    /**
     * Set by parseRepresentation and cleared after its item is emitted; segment parsers attach to
     * it, or create a fresh DashRepresentation while it is null.
     */
    var representation :DashRepresentation? = null
    /**
     * Set at each Period start and cleared at its end, so BaseURL handling and segment durations
     * know whether a Period is open.
     */
    var period : DashPeriod? = null
    var mediaPresentationDuration : Long = 0

    /**
     * Receives the rewritten manifest from the serializer; copyStreamToSink drains it.
     */
    val buffer = Buffer()

    /**
     * Returns success only when the walk finishes without an IOException,
     * IllegalArgumentException, IllegalStateException or XmlPullParserException; those become a
     * failed ParserResult carrying the message, while other exceptions propagate and skip the
     * final emit. A malformed number attribute raises NumberFormatException, which is an
     * IllegalArgumentException, so it ends here as a failure.
     */
    suspend fun parseManifest() : ParserResult {
        var msg : String? = null

        try {
            var lastBaseUrl : String? = null
            val parser = parserFactory.newPullParser()
            parser.setInput(data.inputStream(), null)
            val serializer = parserFactory.newSerializer()
            serializer.setOutput(buffer.outputStream(), Charsets.UTF_8.name())
            // The first event has to be an MPD start tag; leading text or a different root element
            // is rejected.
            if ((parser.next() != XmlPullParser.START_TAG) || ("MPD" != parser.name)) {
                throw ParseException("inputStream does not contain a valid media presentation description")
            }
            serializer.startDocument(null, false)
            val topLevelTag = parser.name
            serializer.startTag(parser.namespace, topLevelTag)
            copyAllAttributes(parser, serializer)
            // Util.parseXsDuration turns an xs:duration such as PT1M into milliseconds, 60000;
            // without the attribute the value stays TIME_UNSET.
            mediaPresentationDuration = getAttributeValue(parser, "mediaPresentationDuration")?.let {Util.parseXsDuration(it)} ?: TIME_UNSET
            // End time of the previous Period, used as the default start of the next one.
            var periodDuration : Long = 0
            // A segment element directly under MPD or Period becomes the parent of every later
            // AdaptationSet; it is not reset at a Period end.
            var parentSegmentBase : DashSegmentBase? = null

            do {
                parser.nextToken()
                if (parser.eventType == XmlPullParser.TEXT) {
                    serializer.text(parser.text)
                } else if (parser.eventType == XmlPullParser.COMMENT) {
                    serializer.comment(parser.text)
                } else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                    serializer.ignorableWhitespace(parser.text)
                } else if (isStartTag(parser, "BaseURL")) {
                    // The BaseURL element is consumed without being written, so top-level BaseURL
                    // elements are dropped from the rewritten manifest; inside a Period only that
                    // period's baseUrl changes.
                    lastBaseUrl = parseNextText(parser, "BaseURL")
                    period?.let {
                        it.baseUrl = lastBaseUrl
                    } ?: run {
                        baseUrl = lastBaseUrl
                    }
                } else if (isStartTag(parser, "AdaptationSet")) {
                    parseAdaptationSet(parser, serializer, parentSegmentBase)
                } else if (isStartTag(parser, "SegmentBase")) {
                    parentSegmentBase = parseSegmentBase(parser, serializer, null)
                } else if (isStartTag(parser, "SegmentList")) {
                    parentSegmentBase = parseSegmentList(parser, serializer, null)
                } else if (isStartTag(parser, "SegmentTemplate")) {
                    parentSegmentBase = parseSegmentTemplate(parser, serializer, null)
                } else if (isStartTag(parser, "Period")) {
                    serializer.startTag(parser.namespace, parser.name)
                    // The start tag is written before parsePeriod. Defaults are the previous
                    // period's end and the rest of mediaPresentationDuration: with a 60000 ms
                    // presentation and a first period of 20000, a second period without attributes
                    // starts at 20000 and lasts 40000.
                    parsePeriod(parser, periodDuration, mediaPresentationDuration - periodDuration)
                    copyAllAttributes(parser, serializer)
                    var duration = period?.durationMs ?: TIME_UNSET
                    val attrs = mutableMapOf<String, String>()
                    inheritableAttributeNames.forEach { attributeName ->
                        getAttributeValue(parser, attributeName)?.let { attrs[attributeName] = it}
                    }
                    period?.setAttributes(attrs)
                    // Stores the period's end time for the next Period's default start; an unknown
                    // duration leaves TIME_UNSET.
                    periodDuration = if (duration != TIME_UNSET) (period?.startMs?:0) + duration else TIME_UNSET
                } else {
                    if (isEndTag(parser, "Period")) {
                        // Clearing the period sends later BaseURL elements back to the parser-wide
                        // baseUrl.
                        period = null
                        serializer.endTag(parser.namespace, parser.name)
                    }
                    else if (isEndTag(parser, topLevelTag)) {
                        serializer.endTag(parser.namespace, parser.name)
                    }
                    else {
                        copyTagRecursive(parser, serializer)
                    }
                }
            }
            // Stops on the MPD end tag or on cancellation; a cancelled walk still ends the
            // document but skips writing the file.
            while (!isEndTag(parser,topLevelTag) && coroutineContext.isActive)

            serializer.endDocument()
            serializer.flush()
            if (coroutineContext.isActive) {
                // Runs only after flush, so the Buffer holds the full serialized text before it is
                // copied.
                copyStreamToSink()
            }
        }
        catch (e : IOException) {
            msg = e.message.toString()
        }
        catch (e : IllegalArgumentException) {
            msg = e.message.toString()
        }
        catch (e : IllegalStateException) {
            msg = e.message.toString()
        }
        catch (e : XmlPullParserException) {
            msg = e.message.toString()
        }
        // The playlist item is emitted whether the parse succeeded or failed, after every
        // Representation item.
        itemFlow.emit(streamItem)
        if (msg == null) {
            return ParserResult(true,"")
        }
        else return ParserResult(false, msg)

    }

    /**
     * Moves the serialized manifest from the Buffer to the playlist file in chunks of
     * DEFAULT_BUFFER_SIZE bytes and records the byte count as contentLength. Reading drains the
     * Buffer, so a second call writes nothing; with no playlist path nothing is written and
     * contentLength becomes 0; cancellation stops the loop and leaves a partial file and count.
     */
    suspend fun copyStreamToSink() {
        val buffer = Buffer()
        var fileSize : Long = 0
        streamItem.getPlaylistPath()?.let { playlistPath ->
            DiskCache.CacheFileUtils.openSink(playlistPath).use { sink ->
                while (coroutineContext.isActive) {
                    // read returns -1 once the Buffer is empty.
                    val readSize = this@DashManifestParser.buffer.read(buffer, DEFAULT_BUFFER_SIZE.toLong())
                    if (readSize == -1L) break
                    fileSize += readSize
                    sink.write(buffer, readSize)
                    sink.flush()
                }
            }
        }
        streamItem.contentLength = fileSize
    }

    /**
     * Parse the given segment and return its url and byte range
     */
    fun parseSegmentInfo(parser : XmlPullParser, index : Int, init : Boolean, baseUrl : String) : CachedSegmentInfo? {
        // Initialization entries use sourceURL and range, media entries media and mediaRange. A
        // range such as "100-599" gives start 100 and length 500; "100" gives start 100 and leaves
        // length -1; a non-numeric part throws ParseException.
        var url = getAttributeValue(parser, if(init) "sourceURL" else "media")
        var start = -1
        var length = -1
        getAttributeValue(parser, if (init) "range" else "mediaRange")?.let {
            try {
                val substr = it.split("-")
                if (substr.isNotEmpty()) {
                    start = substr[0].toInt()
                    if (substr.size > 1) {
                        length = substr[1].toInt() - start + 1
                    }
                }
            }
            catch (e : NumberFormatException) {
                Logger.Forest.w("Could not parse range defined in DASh manifest: $it")
                throw ParseException("Failed to parse range in segment definition")
            }
        }
        // Without a URL the entry can still address a byte range of the base file; with neither a
        // URL nor a range there is no segment and null is returned.
        if (url == null) {
            url = if (start >= 0 || length >= 0) baseUrl else null
            if (url == null) return null
        }
        var segmentSource = ""
        // Only URLs beginning with http, which includes https, are kept as they are; others are
        // resolved against baseUrl.
        if (!url.startsWith("http")) {
            segmentSource = ParserUtils.uriFromBaseAndPath(baseUrl, url)
        }
        else segmentSource = url
        // The video flag comes from the Representation being parsed, not from the caller.
        return CachedSegmentInfo(index, segmentSource, false, representation?.manifestType == ManifestType.ManifestTypeBitrate, init, "", start, length)
    }

    /**
     * Attribute values win over the defaults; each call replaces the current period.
     */
    fun parsePeriod(parser : XmlPullParser, defaultStart : Long, defaultDuration : Long) {
        var start = getAttributeValue(parser, "start")?.let{ Util.parseXsDuration(it)}?: defaultStart
        var duration = getAttributeValue(parser, "duration")?.let{ Util.parseXsDuration(it)}?: defaultDuration

        period = DashPeriod(start, duration)
    }

    /**
     * Copies the AdaptationSet to the output while parsing its children; a SegmentList or
     * SegmentTemplate in the set replaces pendingBaseSegment, so only Representations after it
     * inherit it. Returns once the AdaptationSet end tag has been written or the coroutine is
     * cancelled.
     */
    private suspend fun parseAdaptationSet(parser : XmlPullParser, serializer : XmlSerializer, parentSegmentBase : DashSegmentBase?) {
        serializer.startTag(parser.namespace, parser.name)
        copyAllAttributes(parser, serializer)
        val attrs = mutableMapOf<String, String>()
        inheritableAttributeNames.forEach {
            getAttributeValue(parser, it)?.let {value ->
                attrs.put(it, value)
            }
        }
        // The new segment base chains to the MPD or Period level one and takes its URL when
        // present.
        var pendingBaseSegment = DashSegmentBase(parentSegmentBase?.baseUrl ?: baseUrl, null, null, parentSegmentBase, attributes = attrs)
        do {
            parser.nextToken()
            if (parser.eventType == XmlPullParser.TEXT) {
                serializer.text(parser.text)
            } else if (parser.eventType == XmlPullParser.COMMENT) {
                serializer.comment(parser.text)
            } else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                serializer.ignorableWhitespace(parser.text)
            }
            else if (isStartTag(parser, "Representation")) {
                // A Representation start is only handled while no other is open; otherwise its
                // start tag is not written and its children fall through to the branches below.
                if (representation == null) {
                    parseRepresentation(parser, serializer, pendingBaseSegment)
                }
            }
            else if (isStartTag(parser, "SegmentList")) {
                pendingBaseSegment = parseSegmentList(parser, serializer, pendingBaseSegment)
            }
            else if (isStartTag(parser, "SegmentTemplate")) {
                pendingBaseSegment = parseSegmentTemplate(parser, serializer, pendingBaseSegment)
            }
            else if (isStartTag(parser,"SegmentBase")) {
                // A BaseURL with idx=0 is written ahead of the SegmentBase only while a
                // Representation is open; for a base URL ending in audio.mp4 and uuid U it reads
                // audio.mp4?sa=1&mid=U&idx=0.
                representation?.let { rep ->
                    val urlComponent = ParserUtils.lastPathComponent(pendingBaseSegment.baseUrl)
                    if (urlComponent.isNotBlank()) {
                        serializer.startTag(parser.namespace, "BaseURL")
                        val modifiedUrl = "$urlComponent?sa=1&mid=${rep.uuid}&idx=0"
                        serializer.text(modifiedUrl)
                        serializer.endTag(parser.namespace, "BaseURL")
                    }
                }
                pendingBaseSegment = parseSegmentBase(parser, serializer, pendingBaseSegment)
            }
            else if (isStartTag(parser, "SupplementalProperty")) {
                // The SupplementalProperty start tag is skipped
            }
            else if (isStartTag(parser, "ContentProtection") || !isEndTag(parser, "AdaptationSet")) {
                // Every token other than the AdaptationSet end tag, including end tags of other
                // elements, goes to copyTagRecursive, so the last branch is reached only at that
                // end tag.
                copyTagRecursive(parser, serializer)
            }
            else if (isEndTag(parser, "AdaptationSet")) {
                serializer.endTag(parser.namespace, parser.name)
            }

        } while (!isEndTag(parser, "AdaptationSet") && coroutineContext.isActive)
    }

    /**
     * Builds the Representation's stream item from its attributes and segment elements, writes a
     * rewritten copy of the element and emits the item. The stream item comes from the most
     * specific SegmentList, SegmentTemplate, SegmentBase or a bare BaseURL; if none produces one,
     * ParseException is thrown. representation stays set meanwhile so nested segment parsers and
     * parseSegmentInfo see this Representation.
     */
    private suspend fun parseRepresentation(parser : XmlPullParser, serializer : XmlSerializer, periodSegmentBase : DashSegmentBase?) {
        var baseSegment : DashSegmentBase
        var containsBaseUrlTag = false
        val attrs = mutableMapOf<String, String>()
        inheritableAttributeNames.forEach {
            getAttributeValue(parser, it)?.let {value ->
                attrs.put(it, value)
            }
        }
        representation = DashRepresentation().also {
            baseSegment = DashSegmentBase(periodSegmentBase?.baseUrl ?: baseUrl, null, it, periodSegmentBase, attributes = attrs)
            // parseManifestType throws for an unknown MIME type, failing the Representation before
            // anything of it is written.
            baseSegment.attributes["mimeType"]?.let {
                val manifestType = parseManifestType(it)
                baseSegment.mimeType = it
                baseSegment.manifestType = manifestType
            }
            // A snapshot: later changes to baseSegment.attributes do not reach the Representation.
            it.attributes = baseSegment.attributes.toMap()
            it.manifestType = baseSegment.manifestType
        }
        representation?.let { repConfig ->
            serializer.startTag(parser.namespace, parser.name)
            copyAndModifyAttributes(parser, serializer, UuidAttributeFilter(repConfig))

            do {
                parser.nextToken()
                if (parser.eventType == XmlPullParser.TEXT) {
                    serializer.text(parser.text)
                }
                else if (parser.eventType == XmlPullParser.COMMENT) {
                    serializer.comment(parser.text)
                }
                else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                    serializer.ignorableWhitespace(parser.text)
                }
                else if (isStartTag(parser,"BaseURL")) {
                    // The BaseURL text is stored rather than written; relative text is resolved
                    // against the inherited base URL, and a rewritten BaseURL is emitted later at
                    // a SegmentBase or at the end tag.
                    var text = parseNextText(parser, "BaseURL")
                    text = if (!text.startsWith("http")) {
                        ParserUtils.uriFromBaseAndPath(baseSegment.baseUrl, text)
                    }
                    else text
                    baseSegment.baseUrl = text
                    containsBaseUrlTag = true
                }
                else if (isStartTag(parser, "SegmentList")) {
                    baseSegment = parseSegmentList(parser, serializer, baseSegment)
                }
                else if (isStartTag(parser, "SegmentTemplate")) {
                    baseSegment = parseSegmentTemplate(parser, serializer, baseSegment)
                }
                else if (isStartTag(parser, "SegmentBase")) {
                    // Written before parseSegmentBase copies the element, with idx=1 and a
                    // trailing newline; it uses any BaseURL seen earlier in this Representation.
                    val urlComponent = ParserUtils.lastPathComponent(baseSegment.baseUrl)
                    if (urlComponent.isNotBlank()) {
                        serializer.startTag(parser.namespace, "BaseURL")
                        val modifiedUrl = "$urlComponent?sa=1&mid=${repConfig.uuid}&idx=1"
                        serializer.text(modifiedUrl)
                        serializer.endTag(parser.namespace, "BaseURL")
                        serializer.text("\n")
                    }
                    baseSegment = parseSegmentBase(parser, serializer, baseSegment)
                }
                else if (isStartTag(parser,"ContentProtection")) {
                    // continue jumps to the isActive check, so the ContentProtection start tag is
                    // not written.
                    continue
                }
                else if (isEndTag(parser,"Representation")) {
                    // When no segment element has produced a stream item but a BaseURL was seen,
                    // the Representation gets one item for the whole file at that URL and a
                    // rewritten BaseURL; otherwise no BaseURL is written here.
                    if (baseSegment.streamItem == null && containsBaseUrlTag) {
                        baseSegment.streamItem = DashStreamItem(baseSegment.baseUrl, repConfig.manifestType, baseSegment.attributes, baseSegment.baseUrl)
                        val urlComponent = ParserUtils.lastPathComponent(baseSegment.baseUrl)
                        if (urlComponent.isNotBlank()) {
                            serializer.startTag(parser.namespace, "BaseURL")
                            val modifiedUrl = "$urlComponent?sa=1&mid=${repConfig.uuid}&idx=1"
                            serializer.text(modifiedUrl)
                            serializer.endTag(parser.namespace, "BaseURL")
                        }
                    }
                    serializer.endTag(parser.namespace, parser.name)
                    break
                }
                else if (isStartTag(parser)) {
                    copyTagRecursive(parser, serializer)
                }
                else {
                    // Other tokens, such as end tags of nested elements, are logged and not
                    // written.
                    Logger.Forest.d("Not processing ${parser.name} tag")
                }
            } while (coroutineContext.isActive)

            // Reached after the end tag or on cancellation; without a stream item the
            // Representation fails with ParseException.
            val dashStreamItem = baseSegment.streamItem ?: throw ParseException("Representation parsed with no Segment content")
            dashStreamItem.overrideName = repConfig.uuid
            dashStreamItem.headers = repConfig.attributes
            dashStreamItem.overrideType = repConfig.manifestType
            // The period duration, or TIME_UNSET when no period is open, is passed to addSegment.
            dashStreamItem.addSegment(repConfig, period?.durationMs ?: TIME_UNSET)
            val item = if (dashStreamItem.manifestType == ManifestType.ManifestTypeBitrate) {
                val bitrateStreamItem = StreamItemBitrate(dashStreamItem, baseUrl)
                // A video item without its own segment duration gets an even share of the period:
                // 60000 over 30 segments gives 2000.
                if (dashStreamItem.duration == 0L || dashStreamItem.duration == TIME_UNSET) {
                    val duration = period?.durationMs ?: TIME_UNSET
                    if (duration != TIME_UNSET) {
                        dashStreamItem.duration = duration / bitrateStreamItem.streamItem.segments.size
                    }
                }
                // level is the segment duration in timescale units rounded up: duration 180001
                // with timescale 90000 gives 3, and 180000 gives 2.
                bitrateStreamItem.level = if (dashStreamItem.duration == TIME_UNSET) 0
                    else BigDecimal(dashStreamItem.duration).divide(BigDecimal(dashStreamItem.timescale), 0, RoundingMode.CEILING).toBigIntegerExact().toInt()
                bitrateStreamItem
            }
            else {
                dashStreamItem
            }
            item.released = true
            itemFlow.emit(item)
            // Clearing it lets the next Representation in the AdaptationSet be parsed.
            representation = null
        }
    }

    /**
     * Copies the SegmentBase element unchanged and returns a segment base holding an empty-URL
     * DashStreamItem whose type is inherited from the parent or defaults to video. The returned
     * base uses the parser-wide baseUrl, not the parent's.
     */
    private suspend fun parseSegmentBase(parser : XmlPullParser,serializer : XmlSerializer, parent : DashSegmentBase?) : DashSegmentBase {
        serializer.startTag(parser.namespace, parser.name)
        copyAllAttributes(parser, serializer)
        val rep = representation ?: DashRepresentation()
        val parentUrl = parent?.baseUrl ?: baseUrl
        val streamItem = DashStreamItem("", parent?.manifestType ?: ManifestType.ManifestTypeBitrate, mapOf<String, String>(), parentUrl )

        do {
            parser.nextToken()
            if (parser.eventType == XmlPullParser.TEXT) {
                serializer.text(parser.text)
            }
            else if (parser.eventType == XmlPullParser.COMMENT) {
                serializer.comment(parser.text)
            }
            else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                serializer.ignorableWhitespace(parser.text)
            }
            else if (isEndTag(parser, "SegmentBase")) {
                serializer.endTag(parser.namespace, parser.name)
                break
            }
            else {
                copyTagRecursive(parser, serializer)
            }
        } while (coroutineContext.isActive)
        return DashSegmentBase(baseUrl, streamItem, rep, parent)
    }

    /**
     * Writes the SegmentList with each Initialization and SegmentURL rewritten to a relative URL
     * with sa, sid and idx parameters, while collecting the media segments and the initialization
     * entry in a DashSingleSegmentItem. idx starts at 1 and advances only after a SegmentURL
     * yields a segment, so an Initialization before the first SegmentURL shares idx=1 with it.
     */
    private suspend fun parseSegmentList(parser : XmlPullParser,serializer : XmlSerializer, parent : DashSegmentBase?) : DashSegmentBase {
        val rep = representation ?: DashRepresentation()
        val uuid = rep.uuid
        val parentUrl = parent?.baseUrl ?: baseUrl
        val streamItem = DashSingleSegmentItem(parentUrl, rep.manifestType, mapOf<String, String>(), baseUrl )
        var count = 1
        val segments = streamItem.segments


        serializer.startTag(parser.namespace, parser.name)
        copyAllAttributes(parser, serializer)

        do {
            parser.nextToken()
            if (parser.eventType == XmlPullParser.TEXT) {
                serializer.text(parser.text)
            }
            else if (parser.eventType == XmlPullParser.COMMENT) {
                serializer.comment(parser.text)
            }
            else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                serializer.ignorableWhitespace(parser.text)
            }
            else if (isStartTag(parser, "Initialization")) {
                // An Initialization with neither URL nor range yields null and is left out of the
                // output; its end tag then matches no branch and is ignored.
                parseSegmentInfo(parser, count, true, parentUrl)?.let { theSegment ->
                    streamItem.extras[count] = theSegment
                    // A URL starting with http is cut to its last path component, so …/v/init.mp4
                    // becomes init.mp4; the separator is "&" if the URL already holds "?". In a
                    // video list with uuid U and count 1 the result is
                    // init.mp4?sa=1&sid=U&idx=1&misid=U&isv.
                    var modifiedUrl = if (theSegment.segmentUrl.startsWith("http")) {
                        ParserUtils.lastPathComponent(theSegment.segmentUrl)
                    }
                    else {
                        theSegment.segmentUrl
                    }
                    val parameterSymbol = if (theSegment.segmentUrl.contains("?")) "&" else "?"
                    modifiedUrl = "$modifiedUrl${parameterSymbol}sa=1&sid=$uuid&idx=$count&misid=$uuid"
                    if (rep.manifestType == ManifestType.ManifestTypeBitrate) modifiedUrl += "&isv"
                    val urlTuple = Ref.ObjectRef<String>().also {
                            it.element = modifiedUrl
                    }
                    serializer.startTag(parser.namespace, parser.name)
                    var setSourceUrl = false
                    if (theSegment.byteRangeLength > 0) {
                        // let with an empty block yields Unit, so run executes only when the
                        // element has no sourceURL attribute; the rewritten URL is added only for
                        // entries with a byte range.
                        getAttributeValue(parser, "sourceURL")?.let {
                        }
                        ?: run {
                            // Put the rewritten URL in the sourceURL attribute
                            serializer.attribute(parser.namespace, "sourceURL", urlTuple.element)
                            setSourceUrl = true
                        }
                    }
                    // The filter gets the rewritten URL and whether sourceURL was already written.
                    copyAndModifyAttributes(parser, serializer, SourceUrlAttributeFilter(urlTuple,setSourceUrl))
                    serializer.endTag(parser.namespace, parser.name)
                }
            }
            else if (isStartTag(parser, "SegmentURL")) {
                // A SegmentURL without media and without mediaRange is dropped from both the
                // segment list and the output and does not advance idx.
                parseSegmentInfo(parser, count, false, parentUrl)?.let { theSegment ->
                    segments.add(theSegment)
                    var modifiedUrl = if (theSegment.segmentUrl.startsWith("http")) {
                        ParserUtils.lastPathComponent(theSegment.segmentUrl)
                    }
                    else {
                        theSegment.segmentUrl
                    }
                    val parameterSymbol = if (theSegment.segmentUrl.contains("?")) "&" else "?"
                    // Media entries carry no misid parameter, unlike the initialization entry.
                    modifiedUrl = "$modifiedUrl${parameterSymbol}sa=1&sid=$uuid&idx=${count}"
                    if (rep.manifestType == ManifestType.ManifestTypeBitrate) modifiedUrl += "&isv"
                    val urlTuple = Ref.ObjectRef<String>().also {
                        it.element = modifiedUrl
                    }
                    serializer.startTag(parser.namespace, parser.name)
                    var setSourceUrl = false
                    // As for Initialization, a byte-range entry without sourceURL gets the
                    // rewritten URL added as sourceURL.
                    if (theSegment.byteRangeLength > 0) {
                        getAttributeValue(parser, "sourceURL")?.let {
                        }
                            ?: run {
                                // Put the rewritten URL in the sourceURL attribute
                                serializer.attribute(parser.namespace, "sourceURL",  urlTuple.element)
                                setSourceUrl = true
                            }
                    }
                    copyAndModifyAttributes(parser, serializer, MediaAttributeFilter(urlTuple,setSourceUrl))
                    // The end tag is written right away; the parser's own SegmentURL end tag later
                    // matches no branch and is ignored.
                    serializer.endTag(parser.namespace, parser.name)
                    count++
                }
            }
            else if (isStartTag(parser, "SegmentTimeline")) {
                // A final negative-repeat entry is bounded by the current period's duration.
                streamItem.timelineElements = parseSegmentTimeline(parser, serializer, period?.durationMs ?: TIME_UNSET)
            }
            else if (isEndTag(parser, "SegmentList")) {
                serializer.endTag(parser.namespace, parser.name)
                break
            }
            else if (isStartTag(parser)) {
                copyTagRecursive(parser, serializer)
            }

        } while (coroutineContext.isActive)
        // Unlike parseSegmentBase, the returned base keeps the parent's URL.
        return DashSegmentBase(parentUrl, streamItem, rep, parent)
    }

    /**
     * Rewrites the media and initialization templates into relative segment and initsegment URLs
     * that keep the DASH $RepresentationID$, $Number$ and $Time$ identifiers for the player to
     * fill, and returns a segment base holding a DashTemplateStreamItem built from the unrewritten
     * templates. A template without media is copied unchanged and only passes its bandwidth,
     * startNumber, timescale and duration attributes on to children.
     */
    private suspend fun parseSegmentTemplate(parser : XmlPullParser,serializer : XmlSerializer, parent : DashSegmentBase?) : DashSegmentBase {
        val duration = getAttributeValue(parser, "duration")?.toLong() ?: TIME_UNSET
        // timescale falls back to the parent's inherited attribute; a non-numeric value throws
        // NumberFormatException.
        val timescale = (getAttributeValue(parser, "timescale") ?: parent?.attributes?.get("timescale"))?.toLong() ?: TIME_UNSET
        val startNumber = getAttributeValue(parser, "startNumber")?.toLong() ?: 1
        val media = getAttributeValue(parser, "media")
        // With no media attribute there is nothing to rewrite: copyTagRecursive writes the
        // element, and the returned base has no stream item, so a later child segment element or
        // BaseURL has to supply one.
        if (media == null) {
            val attrs = mutableMapOf<String,String>()
            listOf("bandwidth","startNumber", "timescale", "duration").forEach {
                getAttributeValue(parser,it)?.let { value ->
                    attrs[it] = value
                }
            }
            copyTagRecursive(parser, serializer)
            return DashSegmentBase(baseUrl, null, representation ?: DashRepresentation(), parent, attributes = attrs)
        }
        serializer.startTag(parser.namespace, parser.name)

        val mediaTemplate = UrlTemplate.compile(media)
        // Fills in the parent's MIME type and stream type if not yet known, so the video flag
        // below can be decided; an unknown MIME type throws here.
        parent?.let {
            if (it.mimeType == null) {
                it.attributes["mimeType"]?.let { mime ->
                    val manifestType = parseManifestType(mime)
                    it.mimeType = mime
                    it.manifestType = manifestType
                }
            }
        }

        val videoFlag = if (parent?.manifestType == ManifestType.ManifestTypeBitrate)  "&isv" else ""

        var modifiedMedia = "segment?sa=1&sid=\$RepresentationID\$$videoFlag"
        // Segments are indexed by number, or by time for timeline templates
        modifiedMedia = when {
            // $Number$ is checked first, so a template with both identifiers is indexed by number;
            // a video template by number becomes
            // segment?sa=1&sid=$RepresentationID$&isv&idx=$Number$.
            mediaTemplate.containsNumber() -> "$modifiedMedia&idx=\$Number\$"
            mediaTemplate.containsTimeline() -> "$modifiedMedia&idx=0&ts=\$Time\$"
            else -> "$modifiedMedia&idx=\$Number\$"
        }

        // Without an initialization attribute the init URL keeps no idx parameter.
        var modifiedInit = "initsegment?sa=1&sid=0&misid=\$RepresentationID\$$videoFlag"
        val initialization = getAttributeValue(parser, "initialization")
        val initTemplate :UrlTemplate? = initialization?.let { UrlTemplate.compile(it) }
        initTemplate?.let {
            modifiedInit = when {
                it.containsNumber() -> "$modifiedInit&idx=\$Number\$"
                it.containsTimeline() -> "$modifiedInit&idx=1&ts=\$Time\$"
                else -> "$modifiedInit&idx=1"
            }
        }
        val mediaUrlTuple = Ref.ObjectRef<String>().also {
            it.element = modifiedMedia
        }
        val initUrlTuple = Ref.ObjectRef<String>().also {
            it.element = modifiedInit
        }

        // The stream type comes from the open Representation, or defaults to video, not from the
        // parent resolved above.
        val streamItem = DashTemplateStreamItem(parent?.baseUrl ?: baseUrl, representation?.manifestType ?: ManifestType.ManifestTypeBitrate, mapOf<String, String>(), baseUrl, mediaTemplate, initTemplate)
        streamItem.duration = duration
        streamItem.segmentStartNumber = startNumber
        streamItem.timescale = timescale

        // Copy the attributes with the rewritten media and initialization URLs
        copyAndModifyAttributes(parser, serializer, InitializationAttributeFilter(mediaUrlTuple,initUrlTuple))

        do {
            parser.nextToken()
            if (parser.eventType == XmlPullParser.TEXT) {
                serializer.text(parser.text)
            }
            else if (parser.eventType == XmlPullParser.COMMENT) {
                serializer.comment(parser.text)
            }
            else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                serializer.ignorableWhitespace(parser.text)
            }
            else if (isStartTag(parser, "SegmentTimeline")) {
                // Here a final negative-repeat entry is bounded by the template's duration
                // attribute, not by the period duration used for SegmentList.
                streamItem.timelineElements = parseSegmentTimeline(parser, serializer, duration)
            }
            else if (isEndTag(parser, "SegmentTemplate")) {
                serializer.endTag(parser.namespace, parser.name)
                break
            }
            else if (isStartTag(parser)) {
                copyTagRecursive(parser, serializer)
            }
        } while (coroutineContext.isActive)
        val currentRepresentation = representation ?: DashRepresentation()
        // Built with the parser-wide baseUrl rather than the parent's.
        return DashSegmentBase(baseUrl, streamItem, currentRepresentation, parent)
    }

}
