package dash

import com.briridor.common.internal.dashparser.SegmentTemplate
import com.briridor.common.internal.dashparser.SegmentTimelineElement
import com.briridor.common.internal.dashparser.UrlTemplate
import com.briridor.common.manifeststream.ManifestType
import manifest.MediaSegmentInfo

/**
 * This is the implementation of DashSegmentTemplate
 * @property mediaInitializationSegments MutableMap<Int, MediaSegmentInfo>
 * @property segments MutableList<MediaSegmentInfo>
 */
class DashSegmentTemplate(
    manifestType: ManifestType,
    basePathUrl: String,
    mediaTemplate: UrlTemplate,
    initTemplate: UrlTemplate?,
    timeline: MutableList<SegmentTimelineElement>?,
    timescale: Long,
    duration: Long,
    startNumber: Long,
    val mediaInitializationSegments: MutableMap<Int, MediaSegmentInfo>,
    val segments: MutableList<MediaSegmentInfo>
) : SegmentTemplate(
    manifestType,
    basePathUrl,
    mediaTemplate,
    initTemplate,
    timeline,
    timescale,
    duration,
    startNumber
) {

    /**
     * Add initialization segment to the initialization segments
     * @param index Int
     * @param segmentUrl String
     * @param isKey Boolean
     * @param isBitrate Boolean
     * @param isInitSegment Boolean
     */
    fun addMediaInitializationSegment(index: Int, segmentUrl: String, isKey: Boolean, isBitrate: Boolean, isInitSegment: Boolean) {
        // Fields not passed here take MediaSegmentInfo's defaults.
        val mediaSegment =
            MediaSegmentInfo(
                index, segmentUrl, isKey, isBitrate = isBitrate, isInitSegment = isInitSegment
            )
        // The key is always 1, whatever the index, so each call replaces the previous entry. This
        // method leaves at most one entry in the map.
        mediaInitializationSegments[1] = mediaSegment
    }

    /**
     * add a new segment information to the segment list
     * @param index Int
     * @param segmentUrl String
     * @param isKey Boolean
     * @param isBitrate Boolean
     */
    fun addSegment(index: Int, segmentUrl: String, isKey: Boolean, isBitrate: Boolean) {
        val mediaSegment =
            MediaSegmentInfo(index, segmentUrl, isKey, isBitrate = isBitrate)
        // Segments are appended in call order. A repeated index is not checked for.
        segments += mediaSegment
    }



}
