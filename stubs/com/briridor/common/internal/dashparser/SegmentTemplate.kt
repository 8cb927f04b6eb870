// Stand-in for the maker's SegmentTemplate (com.briridor.common.internal.dashparser), which is not
// available here. Expands an MPD SegmentTemplate for one Representation into its initialization segment
// and media segments (per SegmentTimeline entry, or as many fixed-duration segments as fill the Period),
// handing each URL, resolved against basePathUrl, to the subclass.
package com.briridor.common.internal.dashparser

import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType

abstract class SegmentTemplate(
    private val manifestType: ManifestType,
    private val basePathUrl: String,
    private val mediaTemplate: UrlTemplate,
    private val initTemplate: UrlTemplate?,
    private val timeline: List<SegmentTimelineElement>?,
    /** MPD startNumber: the $Number$ of the first media segment. */
    private val startNumber: Long,
    /** Units per second of [value] and the timeline times. */
    private val timescale: Long,
    /** Duration of one media segment in timescale units. */
    private val value: Long
) {
    abstract fun addMediaInitializationSegment(index: Int, segmentUrl: String, independent: Boolean, isCache: Boolean, isEncrypted: Boolean)

    abstract fun addSegment(index: Int, segmentUrl: String, independent: Boolean, isCache: Boolean)

    private fun resolve(url: String): String =
        if (url.startsWith("http")) url else ParserUtils.uriFromBaseAndPath(basePathUrl, url)

    /**
     * Adds the init segment under index 1 and the media segments with indexes from 1. $RepresentationID$ is
     * the Representation's MPD id. Without a timeline the count is ceil(period seconds × timescale / value);
     * with an unknown (negative) period duration or no segment duration no media segments are added.
     */
    fun populateSegments(representation: DashRepresentationBase, periodMs: Long) {
        val isVideo = manifestType == ManifestType.ManifestTypeBitrate
        val id = representation.attributes["id"] ?: ""
        val bandwidth = representation.attributes["bandwidth"]?.toLongOrNull() ?: 0L
        val elements = timeline
        initTemplate?.let {
            val time = elements?.firstOrNull()?.startTime ?: 0L
            addMediaInitializationSegment(1, resolve(it.buildUri(id, startNumber, bandwidth, time)), false, isVideo, true)
        }
        if (!elements.isNullOrEmpty()) {
            elements.forEachIndexed { i, element ->
                val url = mediaTemplate.buildUri(id, startNumber + i, bandwidth, element.startTime)
                addSegment(i + 1, resolve(url), false, isVideo)
            }
        } else if (periodMs >= 0 && value > 0) {
            val scale = if (timescale > 0) timescale else 1L
            val divisor = value * 1000
            val count = (periodMs * scale + divisor - 1) / divisor
            for (i in 0 until count) {
                val url = mediaTemplate.buildUri(id, startNumber + i, bandwidth, i * value)
                addSegment((i + 1).toInt(), resolve(url), false, isVideo)
            }
        }
    }
}
