package app.dash

import app.manifest.CachedSegmentInfo
import com.briridor.common.internal.dashparser.SegmentTemplate
import com.briridor.common.internal.dashparser.SegmentTimelineElement
import com.briridor.common.internal.dashparser.UrlTemplate
import com.briridor.common.manifeststream.ManifestType

/**
 * Segment template that also collects the init and media segments built for one stream.
 */
class DashSegmentTemplate (
        manifestType: ManifestType,
        basePathUrl: String,
        mediaTemplate: UrlTemplate,
        initTemplate: UrlTemplate?,
        timeline: List<SegmentTimelineElement>?,
        timescale: Long,
        value: Long,
        startNumber: Long,
        /**
         * A map of any segments which are to be downloaded and are part of the MI required for this stream
         */
        val mediaInitializationSegments : MutableMap<Int,CachedSegmentInfo>,
        /**
         * The list of the individual segments that make up the stream
         */
        val segments : MutableList<CachedSegmentInfo>

) : SegmentTemplate(
        manifestType = manifestType,
        basePathUrl = basePathUrl,
        mediaTemplate = mediaTemplate,
        initTemplate = initTemplate,
        timeline = timeline,
        startNumber = startNumber,
        timescale = timescale,
        value = value) {

    /**
     * Add a media initialization segment to the collection, always stored under key 1
     */
    override fun addMediaInitializationSegment(index: Int, segmentUrl: String, independent: Boolean, isCache: Boolean, isEncrypted: Boolean) {
        // The key is always 1, so a later call replaces the earlier init segment; the index
        // argument only goes into the stored info.
        mediaInitializationSegments[1]= CachedSegmentInfo(index, segmentUrl, independent, isCache, isEncrypted)
    }

    /**
     * Add a download/generated media segment to the collection
     */
    override fun addSegment(index: Int, segmentUrl: String, independent: Boolean, isCache: Boolean) {
        // Appended in call order with no duplicate check; no encrypted flag is passed here.
        segments.add(CachedSegmentInfo(index, segmentUrl, independent, isCache))
    }
}
