/*
 * Reads a DASH MPD from a buffered source and rewrites it into an in-memory buffer, building
 * stream items for each representation's segments as it goes. parse walks the top level with an
 * XmlPullParser and hands Period, AdaptationSet and segment elements to nested methods. These copy
 * tokens to an XmlSerializer, rewrite segment URLs into local query forms carrying a uuid and an
 * index, and return DashSegmentBase values that pass base URL and attributes downward. The fields
 * baseUrl, period and representation carry context between nested calls. Completed representations
 * are emitted on eventFlow, the buffer goes to the cache, and the source item is emitted last.
 */
package dash

import kotlin.jvm.internal.Ref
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
import app.storage.CacheStorage
import hls.parser.ParseResult
import manifest.BitrateStream
import manifest.DashPeriod2
import manifest.DashStreamItem
import manifest.MediaSegmentInfo
import manifest.ParentStreamItem
import manifest.SegmentListInfo
import manifest.StreamItem
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.LinkedHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import okio.Buffer
import okio.BufferedSource
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import org.xmlpull.v1.XmlSerializer

/**
 * Attribute rewriter for SegmentTemplate. It replaces initialization and media with the rewritten
 * templates and forces startNumber to "1"; every other attribute keeps its parsed value.
 */
class TemplateAttributeFilter(
    private val media: Ref.ObjectRef<String>,
    private val initialization: Ref.ObjectRef<String>): (String, String) -> String {

    override fun invoke(name: String, value: String): String {
        return when(name) {
            "initialization" -> initialization.element
            "media" -> media.element
            "startNumber" -> "1"
            else -> value
        }
    }
}

/**
 * Attribute rewriter for SegmentURL. It swaps in the rewritten media URL and, when emptyMediaRange
 * is true, writes mediaRange as an empty string.
 */
class MediaAttributeFilter(
    private val media: Ref.ObjectRef<String>,
    private val emptyMediaRange: Boolean): (String, String) -> String {

    override fun invoke(name: String, value: String): String {
        return when(name) {
            "media" -> media.element
            "mediaRange"-> if (emptyMediaRange) "" else value
            else -> value
        }
    }
}

/**
 * Attribute rewriter for Initialization. It swaps in the rewritten sourceURL and blanks mediaRange
 * when emptyMediaRange is true; other attributes pass through unchanged.
 */
class SourceUrlAttributeFilter(
    private val sourceUrl: Ref.ObjectRef<String>,
    private val emptyMediaRange: Boolean): (String, String) -> String {

    override fun invoke(name: String, value: String): String {
        return when(name) {
            "sourceURL" -> sourceUrl.element
            "mediaRange"-> if (emptyMediaRange) "" else value
            else-> value
        }
    }
}

class DashManifestParser(
    private val data: BufferedSource,
    private val streamItem: StreamItem,
) {
    companion object {
        /**
         * Attributes carried from Period, AdaptationSet and Representation elements into the maps
         * handed down for later processing. Any other attribute is still copied to the output but
         * is not tracked.
         */
        private val INHERITED_ATTRIBUTES = listOf(
            "mimeType",
            "id",
            "codecs",
            "width",
            "height",
            "lang",
            "bandwidth",
            "startNumber",
            "timescale",
            "duration",
        )
    }

    /**
     * A factory failure becomes an unchecked RuntimeException, so constructing the parser fails at
     * once instead of inside parse.
     */
    private val xmlFactory = try {
        XmlPullParserFactory.newInstance()
    } catch (e: XmlPullParserException) {
        throw RuntimeException("Couldn't create XmlPullParserFactory instance: ${e.message}")
    }

    /**
     * A MutableSharedFlow with default settings has no replay and no buffer. Each emit suspends
     * until every current collector has taken the item, and items emitted while no collector is
     * subscribed are lost.
     */
    private val itemFlow: MutableSharedFlow<StreamItem> = MutableSharedFlow()
    val eventFlow = itemFlow

    /**
     * Starts as the source URL without its last path component. A BaseURL met at top level outside
     * any Period replaces it.
     */
    private var baseUrl = ParserUtils.removeLastPathComponent(streamItem.getSourceUrl())
    /**
     * Set by parseRepresentation for the duration of one Representation and cleared at its end.
     * The nested segment parsers and parseSegmentInfo read its uuid and manifest type; they fall
     * back to a fresh DashRepresentation when it is null.
     */
    private var representation: DashRepresentation? = null
    /**
     * Set by parsePeriod on each Period start tag and cleared on the Period end tag. Its duration
     * feeds timeline expansion and the per-segment duration of video streams.
     */
    private var period: DashPeriod? = null
    /**
     * The mediaPresentationDuration in milliseconds, or the sentinel parseDuration returns when
     * the attribute is absent. Each Period without its own duration gets the remainder after
     * periodStart.
     */
    private var presentationDuration: Long = 0

    /**
     * Receives the serialized rewritten manifest; writeToCache drains it into the cache sink.
     */
    private val buffer: Buffer = Buffer()

    /**
     * Builds a MediaSegmentInfo from the current Initialization element (isInit) or SegmentURL
     * element. It returns null when the element has neither a URL attribute nor a byte range.
     */
    private fun parseSegmentInfo(
        parser: XmlPullParser,
        index: Int,
        isInit: Boolean,
        baseUrl: String,
    ): MediaSegmentInfo? {
        val attributeName = if (isInit) "sourceURL" else "media"
        var url: String? = getAttributeValue(parser, attributeName)

        val rangeAttributeName = if (isInit) "range" else "mediaRange"
        val range = getAttributeValue(parser, rangeAttributeName)

        var byteStart = -1
        var byteLength = -1
        if (range != null) {
            try {
                // A range without a dash yields a single element, so only byteStart is set and
                // byteLength stays -1.
                val rangeStrings: List<String> = range.split("-")
                if (rangeStrings.isNotEmpty()) {
                    byteStart = rangeStrings[0].toInt()
                    if (rangeStrings.size > 1) {
                        // The range is inclusive at both ends: "100-199" gives byteStart 100 and
                        // byteLength 100.
                        byteLength = rangeStrings[1].toInt() - byteStart + 1
                    }
                }
            } catch (e: NumberFormatException) {
                Logger.Forest.w("Could not parse range defined in DASh manifest: $range")
                // Any non-numeric bound aborts the whole parse with ParseException instead of
                // skipping the segment.
                throw ParseException("Failed to parse range in segment definition")
            }
        }

        // A byte range with no URL of its own points into the resource at baseUrl.
        if ((byteStart >= 0 || byteLength >= 0) && url == null) {
            url = baseUrl
        }

        if (url != null) {
            // Relative URLs are resolved against baseUrl; anything beginning with "http", https
            // included, is kept as given.
            if (!url.startsWith("http")) {
                url = ParserUtils.uriFromBaseAndPath(baseUrl, url)
            }
            // Segments count as video only while a bitrate representation is current; with no
            // current representation the flag is false.
            val isBitrate = ManifestType.ManifestTypeBitrate == representation?.getManifestType()
            return MediaSegmentInfo(
                segmentIndex = index,
                segmentUrl = url,
                isMp3Ts = false,
                isVideo = isBitrate,
                isBinary = isInit,
                targetLocation = "",
                byteStart = byteStart,
                byteLength = byteLength,
            )
        }
        // Reached only when the element has neither a URL nor a range attribute.
        return null
    }

    /**
     * Returns ParseResult(false, message) for I/O, IllegalArgument, IllegalState and XmlPullParser
     * exceptions and rethrows anything else. NumberFormatException from numeric attributes is an
     * IllegalArgumentException, so it also ends as a failed result. On success and on these
     * failures, streamItem is emitted on the flow before returning.
     */
    suspend fun parse(
    ): ParseResult {
        var success = true
        var errorMsg = ""

        try {
            // Initialize the input and output streams
            val inputStream = data.inputStream()
            val parser = xmlFactory.newPullParser()
            parser.setInput(inputStream, null)

            val stream = buffer.outputStream()
            val serializer = xmlFactory.newSerializer()
            serializer.setOutput(stream, Charsets.UTF_8.name())

            // Start the document by finding the topmost tag
            val topTagName = "MPD";
            // Only a single next() is taken, so the first tag the parser reports must be the MPD
            // start tag.
            parser.next()
            if (parser.eventType != XmlPullParser.START_TAG || parser.name != topTagName) {
                throw ParseException("inputStream does not contain a valid media presentation description")
            }
            serializer.startDocument(null, false);
            serializer.startTag(parser.namespace, parser.name);
            // The MPD's attributes are copied here before the loop, so the loop sees only its
            // children.
            copyAllAttributes(parser, serializer);

            presentationDuration = parseDuration(getAttributeValue(parser, "mediaPresentationDuration"));
            var parentSegmentBase: DashSegmentBase? = null;
            // Start in milliseconds given to a Period that has no start attribute. It is 0 for the
            // first Period and is then advanced past each Period.
            var periodStart: Long = 0;

            // Each pass reads one token with nextToken, which also reports comments and whitespace
            // so they can be copied through. Each nested parse method consumes its whole element,
            // so on return the parser sits on that element's end tag.
            while (true) {
                parser.nextToken()
                when {
                    parser.eventType == XmlPullParser.TEXT -> {
                        serializer.text(parser.text)
                    }

                    parser.eventType == XmlPullParser.COMMENT -> {
                        serializer.comment(parser.text)
                    }

                    parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE -> {
                        serializer.ignorableWhitespace(parser.text)
                    }

                    // A BaseURL inside a Period is given to the period; otherwise it replaces the
                    // manifest-wide baseUrl used by later elements.
                    isStartTag(parser, "BaseURL") -> {
                        // BaseURL belongs to the current period if there is one, else to the whole manifest
                        val text = parseNextText(parser, "BaseURL")
                        val dashPeriod = period
                        if (dashPeriod != null) {
                            dashPeriod.setBaseUrl(text)
                        } else {
                            baseUrl = text
                        }
                    }

                    isStartTag(parser, "AdaptationSet") -> {
                        parseAdaptationSet(parser, serializer, parentSegmentBase)
                    }

                    isStartTag(parser, "SegmentBase") -> {
                        // A segment element at top level becomes the parent info handed to every
                        // AdaptationSet that follows it.
                        parentSegmentBase = parseSegmentBase(parser, serializer, null)
                    }

                    isStartTag(parser, "SegmentList") -> {
                        parentSegmentBase = parseSegmentList(parser, serializer, null)
                    }

                    isStartTag(parser, "SegmentTemplate") -> {
                        parentSegmentBase = parseSegmentTemplate(parser, serializer, null)
                    }

                    isStartTag(parser, "Period") -> {
                        // The start tag must be written before copyAllAttributes, because
                        // serializer attributes attach to the tag opened last.
                        serializer.startTag(parser.namespace, parser.name)
                        // The default duration is the rest of the presentation. With
                        // mediaPresentationDuration 60000 and periodStart 20000, a Period without
                        // a duration attribute gets 40000.
                        parsePeriod(parser, periodStart, presentationDuration - periodStart);

                        copyAllAttributes(parser, serializer)
                        // Example: a Period starting at 20000 with duration 40000 makes the next
                        // default start 60000. A Period of unknown duration leaves the next start
                        // at the sentinel.
                        val durationMs: Long = period?.getDurationMs() ?: -9223372036854775807L
                        // Inherit attributes from the period for further processing
                        val attributes: MutableMap<String, String> = LinkedHashMap()
                        copyInheritedAttributes(parser, attributes)
                        period?.setAttributes(attributes)
                        // The next period starts where this one ends
                        periodStart = if (durationMs != -9223372036854775807L) {
                            (period?.getStartMs() ?: 0L) + durationMs
                        } else -9223372036854775807L
                    }

                    isEndTag(parser, "Period") -> {
                        // Once period is cleared, later BaseURL elements apply to the
                        // manifest-wide baseUrl, and durations fall back to the sentinel.
                        period = null
                        serializer.endTag(parser.namespace, parser.name)
                    }

                    isEndTag(parser, topTagName) -> {
                        serializer.endTag(parser.namespace, parser.name)
                    }

                    else -> {
                        // Any other element is copied with all of its children unchanged.
                        copyTagRecursive(parser, serializer);
                    }
                }

                // Stops at the MPD end tag or on coroutine cancellation. After a cancellation the
                // document is still closed, but the partial buffer is not written to the cache.
                if (isEndTag(parser, topTagName) || !coroutineContext.isActive) break
            }
            serializer.endDocument()
            serializer.flush()

            // Write the rewritten manifest to the cache
            if (coroutineContext.isActive) {
                writeToCache()
            }
        } catch (e: Exception) {
            // Only these four exception types become a failed ParseResult. Any other exception
            // leaves parse without emitting streamItem.
            if (e !is IOException &&
                e !is IllegalArgumentException &&
                e !is IllegalStateException &&
                e !is XmlPullParserException
            ) {
                throw e
            }
            success = false
            errorMsg = e.message.toString()
        }

        // Emit the stream event
        itemFlow.emit(streamItem)
        return ParseResult(success, errorMsg)
    }

    /**
     * Copies one AdaptationSet and parses its Representations against an inherited
     * DashSegmentBase. That base starts from the parent's base URL, or the parser's own, plus this
     * set's tracked attributes. Segment elements met inside the set replace that inherited info
     * for the Representations after them.
     */
    private suspend fun parseAdaptationSet(
        parser: XmlPullParser,
        serializer: XmlSerializer,
        segmentBase: DashSegmentBase?
    ) {
        serializer.startTag(parser.namespace, parser.name)
        copyAllAttributes(parser, serializer)

        // Inherit attributes from adaptation set for further processing
        val attributes: MutableMap<String, String> = LinkedHashMap()
        copyInheritedAttributes(parser, attributes)
        // Representations after this point start from this set's attributes and base URL unless a
        // later segment element replaces the info.
        var inheritedStreamInfo = DashSegmentBase(segmentBase?.baseUrl ?: this.baseUrl, null, null, segmentBase, attributes = attributes)

        while (true) {
            parser.nextToken()
            when {
                parser.eventType == XmlPullParser.TEXT -> {
                    serializer.text(parser.getText())
                }

                parser.eventType == XmlPullParser.COMMENT -> {
                    serializer.comment(parser.text)
                }

                parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE -> {
                    serializer.ignorableWhitespace(parser.text)
                }

                isStartTag(parser, "Representation") -> {
                    // A Representation is parsed only when none is in progress;
                    // parseRepresentation clears the field before it returns.
                    if (representation == null) {
                        parseRepresentation(parser, serializer, inheritedStreamInfo)
                    }
                }

                isStartTag(parser, "SegmentList") -> {
                    // SegmentList could be nested or parsed, get or update it
                    inheritedStreamInfo = parseSegmentList(parser, serializer, inheritedStreamInfo)
                }

                isStartTag(parser, "SegmentTemplate") -> {
                    inheritedStreamInfo = parseSegmentTemplate(parser, serializer, inheritedStreamInfo)
                }

                isStartTag(parser, "SegmentBase") -> {
                    // Replace the inherited adaptation set info with segment base info built on it
                    val currentRepresentation = representation
                    // Example: if the inherited base URL ends in a.mp4, the output gets BaseURL
                    // "a.mp4?sa=1&mid=<uuid>&idx=0" ahead of the copied SegmentBase. Nothing is
                    // written when no representation is current or the last component is blank.
                    val baseUrl: String = ParserUtils.lastPathComponent(inheritedStreamInfo.baseUrl)
                    if (currentRepresentation != null && baseUrl.isNotBlank()) {
                        serializer.startTag(parser.namespace, "BaseURL")
                        serializer.text("$baseUrl?sa=1&mid=${currentRepresentation.getUuid()}&idx=0")
                        serializer.endTag(parser.namespace, "BaseURL")
                    }
                    inheritedStreamInfo = parseSegmentBase(parser, serializer, inheritedStreamInfo)
                }

                isStartTag(parser, "SupplementalProperty") -> {
                    // SupplementalProperty is not copied to the output
                }
                isEndTag(parser, "AdaptationSet") -> {
                    // The adaptation set has ended
                    serializer.endTag(parser.namespace, parser.name)
                }
                else -> {
                    copyTagRecursive(parser, serializer)
                }
            }

            // Ends on the set's end tag or on cancellation; the end tag has already been written
            // above.
            if (isEndTag(parser, "AdaptationSet") || !coroutineContext.isActive) break
        }
    }

    /**
     * Copies one Representation with filtered attributes and follows its BaseURL and segment
     * elements through a DashSegmentBase chain. It then completes the resulting stream item, wraps
     * it as a BitrateStream for video, and emits it. It throws ParseException if no segment
     * information was found.
     */
    private suspend fun parseRepresentation(
        parser: XmlPullParser,
        serializer: XmlSerializer,
        segmentBase: DashSegmentBase?
    ) {
        val attributes: MutableMap<String, String> = LinkedHashMap()
        copyInheritedAttributes(parser, attributes)
        val currentRepresentation = DashRepresentation()
        // Publishing the representation here lets the nested segment parsers and parseSegmentInfo
        // use its uuid and manifest type.
        representation = currentRepresentation
        val initialdr = DashSegmentBase(segmentBase?.baseUrl ?: this.baseUrl, null, currentRepresentation, segmentBase, attributes = attributes)
        var currentSegmentInfo: DashSegmentBase = initialdr
        var hasBaseUrl = false;
        val mimeType: String? = currentSegmentInfo.attributes["mimeType"]
        if (mimeType != null) {
            // The mime type prefix picks the manifest type, so "video/mp4" gives
            // ManifestTypeBitrate. An unknown prefix throws ParseException.
            initialdr.manifestType = parseManifestType(mimeType)
            initialdr.mimeType = mimeType
        }
        currentRepresentation.setAttributes(initialdr.attributes.toMap())
        currentRepresentation.setManifestType(initialdr.manifestType);
        serializer.startTag(parser.namespace, parser.name)
        copyAndModifyAttributes(parser,serializer,RepresentationAttributeFilter(currentRepresentation))

        while (true) {
            parser.nextToken()
            if (parser.eventType == XmlPullParser.TEXT) {
                serializer.text(parser.getText())
            } else if (parser.eventType == XmlPullParser.COMMENT) {
                serializer.comment(parser.text)
            } else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                serializer.ignorableWhitespace(parser.text)
            } else if (isStartTag(parser, "BaseURL")) {
                val next: String = parseNextText(parser, "BaseURL")
                // Relative BaseURL text resolves against the inherited base. This branch writes no
                // BaseURL to the output; the rewritten one is added before a SegmentBase or at the
                // end tag.
                currentSegmentInfo.baseUrl = if (!next.startsWith("http")) {
                     ParserUtils.uriFromBaseAndPath(currentSegmentInfo.baseUrl, next)
                } else next
                hasBaseUrl = true;
            } else if (isStartTag(parser, "SegmentList")) {
                    // Each segment element returns new info built on the current one, which then
                    // replaces it.
                    currentSegmentInfo = parseSegmentList(parser, serializer, currentSegmentInfo)
            } else if (isStartTag(parser, "SegmentTemplate")) {
                    currentSegmentInfo = parseSegmentTemplate(parser, serializer, currentSegmentInfo)
            } else if (isStartTag(parser, "SegmentBase")) {
                // Point a BaseURL at the single segment the segment base describes
                val currentBaseUrl: String = currentSegmentInfo.baseUrl
                val next: String = ParserUtils.lastPathComponent(currentBaseUrl)
                if (next.isNotBlank()){
                    serializer.startTag(parser.namespace, "BaseURL")
                    // Example: a base URL ending in v.mp4 becomes BaseURL
                    // "v.mp4?sa=1&mid=<uuid>&idx=1", written before the SegmentBase is copied.
                    serializer.text("$next?sa=1&mid=${currentRepresentation.getUuid()}&idx=1")
                    serializer.endTag(parser.namespace, "BaseURL")
                    serializer.text("\n")
                }
                currentSegmentInfo = parseSegmentBase(parser, serializer, currentSegmentInfo)
            } else if (isStartTag(parser, "ContentProtection")) {
                // ContentProtection inside a Representation is left out of the output
            } else if (isEndTag(parser, "Representation")) {
                // A Representation with a BaseURL but no segment element becomes a DashPeriod2
                // over that single URL. A rewritten BaseURL with idx=1 is written just before the
                // end tag.
                if (currentSegmentInfo.streamItem == null && hasBaseUrl ){
                    // Create a stream item from the base url we have
                    val baseUrl = currentSegmentInfo.baseUrl
                    currentSegmentInfo.streamItem = DashPeriod2(baseUrl, currentRepresentation.getManifestType() as ManifestType, currentSegmentInfo.attributes, currentSegmentInfo.baseUrl)
                    val next: String = ParserUtils.lastPathComponent(currentSegmentInfo.baseUrl)
                    if (next.isNotBlank()){
                        serializer.startTag(parser.namespace, "BaseURL")
                        serializer.text("$next?sa=1&mid=${currentRepresentation.getUuid()}&idx=1")
                        serializer.endTag(parser.namespace, "BaseURL")
                    }
                }
                serializer.endTag(parser.namespace, parser.name);
            } else if (
                isStartTag(parser)
            ) {
                // Copy over the representation to the output stream
                copyTagRecursive(parser, serializer)
            } else {
                // End tags of children and other unmatched tokens are only logged, not copied.
                Logger.Forest.d("Not processing ${parser.name} tag")
            }

            if (isEndTag(parser, "Representation") || !coroutineContext.isActive) break
        }

        // We should have the complete version of what we need to consider this stream.
        val streamInfo = currentSegmentInfo.streamItem ?: throw ParseException("Representation parsed with no Segment content")
        // The stream item takes the representation's uuid, which is the same uuid embedded as mid
        // or sid in the URLs rewritten above.
        streamInfo.setUuid(currentRepresentation.getUuid())
        streamInfo.attributes = currentRepresentation.getAttributes()
        streamInfo.setManifestType(currentRepresentation.getManifestType() as ManifestType)
        val durationMs: Long = period?.getDurationMs() ?: -9223372036854775807L
        // Without a current period the sentinel duration is passed.
        streamInfo.addSegments(currentRepresentation, durationMs)

        var segment:ParentStreamItem = streamInfo
        if (streamInfo.getManifestType() == ManifestType.ManifestTypeBitrate){
            segment = BitrateStream(streamInfo, baseUrl)
            // For video with no usable segment duration, the period is split evenly: 60000 over 30
            // segments gives 2000.
            if (streamInfo.segmentDuration == 0L || streamInfo.segmentDuration == -9223372036854775807L) {
                var dur = period?.getDurationMs() ?: -9223372036854775807L
                if (dur != -9223372036854775807L){
                    streamInfo.segmentDuration = dur / segment.streamInfo.segments.size
                }
            }
            // The index is segmentDuration divided by timescale, rounded up. Duration 90000 with
            // timescale 48000 gives 1.875, so 2; an unset duration gives 0.
            segment.setIndex(
            if (streamInfo.segmentDuration != -9223372036854775807L) BigDecimal(streamInfo.segmentDuration).divide(
                BigDecimal(streamInfo.timescale),
                0,
                RoundingMode.CEILING
            ).toBigIntegerExact().toInt() else 0)
        }
        // emit suspends while current collectors take the segment. Clearing representation
        // afterwards lets the enclosing AdaptationSet parse its next Representation.
        segment.complete = true
        itemFlow.emit(segment)
        representation = null;
    }

    /**
     * Only names from INHERITED_ATTRIBUTES that appear on the current element are stored; absent
     * names leave existing map entries untouched.
     */
    private fun copyInheritedAttributes(parser: XmlPullParser, attributes: MutableMap<String, String>) {
        for (attr in INHERITED_ATTRIBUTES) {
            val value = getAttributeValue(parser, attr)
            if (value != null) {
                attributes[attr] = value
            }
        }
    }

    /**
     * Copies a SegmentBase element to the output and describes it as a single stream item.
     */
    private suspend fun parseSegmentBase(
        parser: XmlPullParser,
        serializer: XmlSerializer,
        segmentBase: DashSegmentBase?
    ): DashSegmentBase {
        // The SegmentBase and its children are copied unchanged. The only item built is a
        // DashPeriod2 with an empty URL, typed from the parent info, or as bitrate when there is
        // no parent.
        serializer.startTag(parser.namespace, parser.name);
        copyAllAttributes(parser,serializer)
        // Outside a representation, a fresh DashRepresentation with a random uuid is used.
        val currentRepresentation = representation ?: DashRepresentation()

        // Base the info for this manifest on its parent, or the stream item itself if a parent doesn't exist
        val baseManifestType  = segmentBase?.manifestType ?: ManifestType.ManifestTypeBitrate
        val manifest = DashPeriod2("", baseManifestType, mapOf(), segmentBase?.baseUrl ?: baseUrl )

        while (true) {
            // We copy all these static constant values to the output stream, but don't process
            parser.nextToken()
            if (parser.eventType == XmlPullParser.TEXT) {
                serializer.text(parser.getText())
            } else if (parser.eventType == XmlPullParser.COMMENT) {
                serializer.comment(parser.text)
            } else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                serializer.ignorableWhitespace(parser.text)
            } else if (isEndTag(parser, "SegmentBase")) {
                serializer.endTag(parser.namespace,parser.getName())
            } else {
                // Copy everything else unchanged
                copyTagRecursive(parser,serializer)
            }

            if (isEndTag(parser, "SegmentBase") || !coroutineContext.isActive) break
        }

        // The returned info carries the parser-level baseUrl and is chained to the parent
        // segmentBase.
        return DashSegmentBase(this.baseUrl, manifest, currentRepresentation, segmentBase)
    }

    /**
     * Copies a SegmentList, collecting its Initialization and SegmentURL entries into a
     * SegmentListInfo and rewriting each URL into a local query form.
     */
    private suspend fun parseSegmentList(
        parser: XmlPullParser,
        serializer: XmlSerializer,
        segmentBase: DashSegmentBase?
    ): DashSegmentBase {
        val currentRepresentation = representation ?: DashRepresentation()

        // Base the info for this manifest on its parent, or the stream item itself if a parent doesn't exist
        val baseUrl = segmentBase?.baseUrl ?: this.baseUrl
        val manifest = SegmentListInfo(baseUrl ,currentRepresentation.getManifestType(), mapOf(), this.baseUrl)

        // Numbering starts at 1 and advances only after a SegmentURL. An Initialization therefore
        // shares the number of the first media segment after it and is stored in segmentsByIndex,
        // not in segments.
        var currentSegment = 1
        var segments: MutableList<MediaSegmentInfo> = manifest.segments
        serializer.startTag(parser.namespace, parser.name);
        copyAllAttributes(parser,serializer)
        while (true) {
            parser.nextToken()
            if (parser.eventType == XmlPullParser.TEXT) {
                serializer.text(parser.getText())
            } else if (parser.eventType == XmlPullParser.COMMENT) {
                serializer.comment(parser.text)
            } else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                serializer.ignorableWhitespace(parser.text)
            } else if (isStartTag(parser, "Initialization")) {
                val segmentInfo = this.parseSegmentInfo(
                    parser,
                    currentSegment,
                    true,
                    baseUrl
                )
                segmentInfo?.let {
                    manifest.segmentsByIndex[currentSegment] = it
                    var url = segmentInfo.getSegmentUrl()
                    if (url.startsWith("http")) {
                        url = ParserUtils.lastPathComponent(url)
                    }
                    var str = "?"
                    if (segmentInfo.getSegmentUrl().contains("?")) {
                        str = "&"
                    }
                    // Example: seg1.m4s with no query becomes
                    // "seg1.m4s?sa=1&sid=<uuid>&idx=1&misid=<uuid>", with "&isv" added for video.
                    // If the original URL already holds a "?", the parameters are joined with "&".
                    url += "${str}sa=1&sid=${currentRepresentation.getUuid()}&idx=$currentSegment&misid=${currentRepresentation.getUuid()}"
                    if (currentRepresentation.getManifestType() == ManifestType.ManifestTypeBitrate) {
                        url += "&isv"
                    }

                    // overwrite the url
                    serializer.startTag(parser.namespace, parser.name);
                    // sourceURL is added only when the element has a positive byte-range length
                    // and no sourceURL of its own. When it does have one, the filter replaces it
                    // with the rewritten url instead.
                    val useUrl =
                        (segmentInfo.getByteRangeLength() > 0) && (getAttributeValue(parser, "sourceURL") == null)
                    if (useUrl) {
                        serializer.attribute(parser.namespace, "sourceURL", url);
                    }
                    copyAndModifyAttributes(parser,serializer,SourceUrlAttributeFilter(url,useUrl))
                    // The element is closed here right away, so its own end tag, read on the next
                    // pass, matches no branch and is skipped.
                    serializer.endTag(parser.namespace, parser.name)
                }
            } else if (isStartTag(parser, "SegmentURL")) {
                val segmentInfo = this.parseSegmentInfo(
                    parser,
                    currentSegment,
                    false,
                    baseUrl
                )
                segmentInfo?.let {
                    segments.add(segmentInfo)
                    // Add the sa parameters to the url
                    var url = segmentInfo.getSegmentUrl()
                    if (url.startsWith("http")) {
                        url = ParserUtils.lastPathComponent(url)
                    }
                    var str = "?"
                    if (segmentInfo.getSegmentUrl().contains("?")) {
                        str = "&"
                    }
                    // Example: seg5.m4s at number 5 becomes "seg5.m4s?sa=1&sid=<uuid>&idx=5", plus
                    // "&isv" for video.
                    url += "${str}sa=1&sid=${currentRepresentation.getUuid()}&idx=$currentSegment"
                    if (currentRepresentation.getManifestType() == ManifestType.ManifestTypeBitrate) {
                        url += "&isv"
                    }

                    serializer.startTag(parser.namespace, parser.name);
                    // When sourceURL is added this way, the filter also blanks mediaRange; media
                    // is always swapped for the rewritten url.
                    val useUrl =
                        (segmentInfo.getByteRangeLength() > 0) && (getAttributeValue(parser, "sourceURL") == null)
                    if (useUrl) {
                        serializer.attribute(parser.namespace, "sourceURL", url);
                    }
                    copyAndModifyAttributes(parser,serializer,MediaAttributeFilter(url,useUrl))
                    serializer.endTag(parser.namespace, parser.name)
                    // Only a parsed SegmentURL advances the number. One with neither media nor
                    // mediaRange is left out of the output and keeps its number.
                    currentSegment++
                }

            } else if (isStartTag(parser, "SegmentTimeline")) {
                // The timeline's last S entry is bounded by the current period's duration, or by
                // the sentinel when there is no period.
                val durationMs: Long = period?.getDurationMs() ?: -9223372036854775807L
                val timelineSegments: List<SegmentTimelineElement> =
                    parseSegmentTimeline(
                        parser, serializer, durationMs
                    )
                manifest.timeline = timelineSegments
            } else if (isEndTag(parser, "SegmentList")) {
                serializer.endTag(parser.namespace, parser.name)
            } else if (
                isStartTag(parser)
            ) {
                copyTagRecursive(parser,serializer)
            }

            // Ends on the list's end tag or on cancellation; the returned info carries the
            // resolved baseUrl and the collected SegmentListInfo.
            if (isEndTag(parser, "SegmentList") || !coroutineContext.isActive) break
        }
        return DashSegmentBase(baseUrl, manifest, currentRepresentation, segmentBase)
    }

    /**
     * Reads a SegmentTemplate's numbering attributes. Without media, the element is copied
     * unchanged and only those attributes are kept. Otherwise media and initialization are
     * rewritten into local query templates, and a DashStreamItem holding the compiled templates is
     * returned.
     */
    private suspend fun parseSegmentTemplate(
        parser: XmlPullParser,
        serializer: XmlSerializer,
        segmentBase: DashSegmentBase?
    ): DashSegmentBase {
        val baseUrl = segmentBase?.baseUrl ?: this.baseUrl
        val durationText: String? = getAttributeValue(parser, "duration")
        // A missing duration or timescale becomes the sentinel. A non-numeric value throws
        // NumberFormatException, which parse reports as a failed result.
        val duration = if (durationText != null) java.lang.Long.valueOf(durationText) else -9223372036854775807L
        val timescaleText: String? = getAttributeValue(parser, "timescale")
                ?: segmentBase?.attributes?.get("timescale")
        val timescale = if (timescaleText != null) java.lang.Long.valueOf(
            timescaleText
        ) else -9223372036854775807L
        val startNumberText: String? = getAttributeValue(parser, "startNumber")
        val startNumber = if (startNumberText != null) java.lang.Long.valueOf(
            startNumberText
        ) else 1L
        val mediaTemplate: String? = getAttributeValue(parser, "media")
        // Without a media template the element is not rewritten. The returned info holds no stream
        // item, only bandwidth, startNumber, timescale and duration.
        if (mediaTemplate == null) {
            val attrNames =
                listOf("bandwidth", "startNumber", "timescale", "duration")
            var attributes: MutableMap<String, String> = LinkedHashMap()
            attrNames.forEach {
                val value = getAttributeValue(parser, it)
                if (value != null) {
                    attributes[it] = value
                }
            }
            // Without a media template the element is copied unchanged, once its attributes are read
            copyTagRecursive(parser, serializer)

            return DashSegmentBase(
                this.baseUrl,
                null,
                representation ?: DashRepresentation(),
                segmentBase, attributes = attributes)
        } else {
            serializer.startTag(parser.namespace, parser.name)
            val urlTemplate = UrlTemplate.compile(mediaTemplate)
            val initializationTemplate: String? = getAttributeValue(parser, "initialization")

            var mimeType: String? = segmentBase?.attributes?.get("mimeType")
            // If the parent info has no mime type yet, its inherited mimeType attribute sets the
            // parent's manifest type and mime type. That in turn decides the "&isv" flag below.
            if (segmentBase?.mimeType == null && mimeType != null) {
                val type = parseManifestType(mimeType)
                segmentBase?.manifestType = type
                segmentBase?.mimeType = mimeType
            }

            val isVideo =
                if (segmentBase?.manifestType == ManifestType.ManifestTypeBitrate) "&isv" else ""
            var segmentTemplate: String = "segment?sa=1&sid=\$RepresentationID\$$isVideo"
            // Example: media with $Number$ becomes
            // "segment?sa=1&sid=$RepresentationID$&idx=$Number$", and media with only $Time$ gets
            // "&idx=0&ts=$Time$". A video parent adds "&isv" right after the sid. Number is tested
            // first, so a template holding both uses Number.
            segmentTemplate += if (urlTemplate.containsNumber()) {
                "&idx=\$Number\$"
            } else if (urlTemplate.containsTimeline()) {
                "&idx=0&ts=\$Time\$"
            } else {
                "&idx=\$Number\$"
            }
            var initTemplate: String = "initsegment?sa=1&sid=0&misid=\$RepresentationID\$$isVideo"

            val initUrlTemplate = if (initializationTemplate != null) {
                val compiled = UrlTemplate.compile(initializationTemplate)
                // The init template gets "&idx=$Number$", "&idx=1&ts=$Time$" or plain "&idx=1".
                // Without an initialization attribute, no init template is compiled and the filter
                // has nothing to replace.
                initTemplate += if (compiled.containsNumber()) {
                    "&idx=\$Number\$"
                } else if (compiled.containsTimeline()) {
                    "&idx=1&ts=\$Time\$"
                } else {
                    "&idx=1"
                }
                compiled
            } else null
            val durationMs: Long = duration ?: -9223372036854775807L

            // The stream item keeps the compiled original media and init templates, while the
            // output receives the rewritten ones.
            val manifestStreamInfo = DashStreamItem(
                baseUrl,
                representation?.getManifestType() ?: ManifestType.ManifestTypeBitrate,
                mapOf<String,String>(),
                this@DashManifestParser.baseUrl,
                urlTemplate,
                initUrlTemplate
            )
            // These are stored as read, with the defaults chosen above; parseRepresentation later
            // divides segmentDuration by timescale.
            manifestStreamInfo.segmentDuration = durationMs
            manifestStreamInfo.startNumber = startNumber
            manifestStreamInfo.timescale = timescale
            copyAndModifyAttributes(parser,serializer,TemplateAttributeFilter(segmentTemplate,initTemplate))

            while (true) {
                parser.nextToken()
                if (parser.eventType == XmlPullParser.TEXT) {
                    // Copy the text to the stream
                    serializer.text(parser.getText())
                } else if (parser.eventType == XmlPullParser.COMMENT) {
                    serializer.comment(parser.text)
                } else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                    serializer.ignorableWhitespace(parser.text)
                } else if (isStartTag(parser, "SegmentTimeline")) {
                    val timelineSegments: List<SegmentTimelineElement> =
                        parseSegmentTimeline(
                            parser, serializer, durationMs
                        )
                    // A SegmentTimeline child replaces any earlier timeline on the item.
                    manifestStreamInfo.timeline = timelineSegments
                } else if (isEndTag(parser, "SegmentTemplate")) {
                    // write the end segment template to the output stream
                    serializer.endTag(parser.namespace, parser.name);
                } else if (isStartTag(parser)) {
                    copyTagRecursive(parser, serializer);
                }

                if (isEndTag(parser, "SegmentTemplate") || !coroutineContext.isActive) break
            }
            // Uses the current representation or a fresh one, as the no-media branch does.
            val currentRepresentation = representation ?: DashRepresentation()
            return DashSegmentBase(
                this@DashManifestParser.baseUrl,
                manifestStreamInfo,
                currentRepresentation,
                segmentBase
            )
        }
    }

    /**
     * Copies a SegmentTimeline and expands its S entries into one SegmentTimelineElement per
     * segment. Each S is held until the next S or the end is reached, because a negative repeat
     * count needs the following start time to know how many segments it covers.
     */
    private suspend fun parseSegmentTimeline(
        parser: XmlPullParser,
        serializer: XmlSerializer,
        durationUs: Long
    ): List<SegmentTimelineElement> {
        serializer.startTag(parser.namespace, parser.name);
        val segments: MutableList<SegmentTimelineElement> = ArrayList()
        var startTime = 0L
        var segmentDuration: Long = -9223372036854775807L
        var repeatCount = 0
        var haveSegment = false
        while (true) {
            parser.nextToken()
            if (parser.eventType == XmlPullParser.TEXT) {
                serializer.text(parser.getText())
            } else if (parser.eventType == XmlPullParser.COMMENT) {
                serializer.comment(parser.text)
            } else if (parser.eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                serializer.ignorableWhitespace(parser.text)
            } else if (isStartTag(parser, "S")) {
                val newStartTimeText: String? = getAttributeValue(parser, "t")
                val newStartTime: Long = if (newStartTimeText != null) java.lang.Long.valueOf(
                    newStartTimeText
                ) else -9223372036854775807L
                // Example: "S t=0 d=2 r=2" followed by "S t=6" expands the first entry to starts
                // 0, 2 and 4 and returns 6.
                if (haveSegment) {
                    startTime = addTimelineSegments(
                        segments, startTime, segmentDuration, newStartTime, repeatCount
                    )
                }
                // An S without t continues from where the previous run ended.
                startTime = if (newStartTime == -9223372036854775807L) startTime else newStartTime
                val segmentDurationText: String? = getAttributeValue(parser, "d")
                segmentDuration =
                    if (segmentDurationText != null) java.lang.Long.valueOf(segmentDurationText) else -9223372036854775807L
                val repeatCountText: String? = getAttributeValue(parser, "r")
                // A missing r means one segment.
                repeatCount = if (repeatCountText != null) repeatCountText.toInt() else 0
                // Only the S start tag is written here; its end tag comes from the end-tag branch
                // below.
                serializer.startTag(parser.namespace, parser.name)
                copyAllAttributes(parser,serializer)
                haveSegment = true
            } else if (isStartTag(parser)) {
                copyTagRecursive(parser, serializer)
            } else if (isEndTag(parser, "S") || isEndTag(parser, "SegmentTimeline")) {
                serializer.endTag(parser.namespace, parser.name)
            }

            if (isEndTag(parser, "SegmentTimeline") || !coroutineContext.isActive) break
        }

        if (haveSegment) {
            // The last S is bounded by the caller's duration, so r=-1 there fills up to that
            // duration.
            addTimelineSegments(segments, startTime, segmentDuration, durationUs, repeatCount)
        }
        return segments
    }

    /**
     * Appends count segments of segmentDuration from startTime and returns the time after the last
     * one. count is repeatCount + 1; for a negative repeat count it is the ceiling of
     * (nextStartTime - startTime) / segmentDuration. Example: start 0, next start 10 and duration
     * 4 give 3 segments at 0, 4 and 8, and return 12.
     */
    private fun addTimelineSegments(
        list: MutableList<SegmentTimelineElement>,
        startTime: Long,
        segmentDuration: Long,
        nextStartTime: Long,
        repeatCount: Int
    ): Long {
        var startTime = startTime
        val count: Int
        if (repeatCount >= 0) {
            count = repeatCount + 1
        } else {
            count = Util.ceilDivide(nextStartTime - startTime, segmentDuration).toInt()
        }
        for (i in 0..<count) {
            list.add(SegmentTimelineElement(startTime, segmentDuration))
            startTime += segmentDuration
        }
        return startTime
    }

    /**
     * Replaces period with one built from the xs:duration start and duration attributes, parsed to
     * milliseconds, falling back to the defaults given. "PT30S" gives 30000.
     */
    private fun parsePeriod(parser: XmlPullParser, defaultStart: Long, defaultDuration: Long) {
        var duration: Long
        var start = defaultStart
        duration = defaultDuration
        val startText: String? = getAttributeValue(parser, "start")
        if (startText != null) {
            start = Util.parseXsDuration(startText)
        }
        val durationText: String? = getAttributeValue(parser, "duration")
        if (durationText != null) {
            duration = Util.parseXsDuration(durationText)
        }
        period = DashPeriod(start, duration)
    }

    /**
     * A missing attribute gives the same sentinel the rest of the parser checks for.
     */
    private fun parseDuration(text: String?): Long {
        return if (text != null) Util.parseXsDuration(text) else -9223372036854775807L
    }

    /**
     * Only the prefix is tested, in the order shown: "audio/mp4" gives audio and "subtitle..."
     * gives CC. Anything else, such as "text/vtt", throws ParseException.
     */
    private fun parseManifestType(mimeType: String): ManifestType {
        if (mimeType.startsWith("audio")) {
            return ManifestType.ManifestTypeAudio
        }
        if (mimeType.startsWith("video")) {
            return ManifestType.ManifestTypeBitrate
        }
        if (mimeType.startsWith("subtitle")) {
            return ManifestType.ManifestTypeCC
        }
        if (mimeType.startsWith("application")) {
            return ManifestType.ManifestTypeApplication
        }
        throw ParseException("Unrecognized media type in dash manifest: $mimeType")
    }

    /**
     * Drains the rewritten manifest from buffer into a sink for the stream item's local path, in
     * chunks of up to 8192 bytes, and flushes after each chunk. The bytes written are recorded as
     * cachedSize. With no local path nothing is written and cachedSize becomes 0. Cancellation
     * stops the copy early and records only what was written so far.
     */
    private suspend fun writeToCache() {
        var totalWritten: Long = 0
        val cacheStorage = streamItem.localPath()?.let { CacheStorage.sink(it) }
        cacheStorage?.use { sink ->
            val buffer = Buffer()
            while (coroutineContext.isActive) {
                val written = this.buffer.read(buffer, 8192L)
                // Buffer.read returns -1 once the source buffer is exhausted.
                if (written == -1L) break
                totalWritten += written
                sink.write(buffer, written)
                sink.flush()
            }
        }
        streamItem.cachedSize = totalWritten
    }
}
