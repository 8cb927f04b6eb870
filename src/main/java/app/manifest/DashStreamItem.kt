/*
 * Represents one DASH representation as a ProgressStreamItem. Its name and manifest type can be
 * overridden after construction, and it keeps the segment-template timeline fields that subclasses
 * read when they build segments. The base addSegment adds a single segment pointing at label.
 */
package app.manifest

import com.briridor.common.internal.dashparser.SegmentTimelineElement
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType
import app.dash.DashRepresentation

open class DashStreamItem(
    sourceUrl: String,
    manifestType: ManifestType,
    attributes: Map<String, String>,
    basePathUrl: String
) : ProgressStreamItem(
    sourceUrl,
    StreamItemType.DASHRepresentation,
    manifestType,
    attributes,
    basePathUrl
) {
    var overrideName: String? = null
    var overrideType: ManifestType? = null
    /**
     * Falls back to the inherited uuid only while overrideName is null.
     */
    override val uuid: String
        get()  = overrideName ?: super.uuid
    override val manifestType: ManifestType get() {
        return overrideType ?: super.manifestType
    }
    /**
     * Takes the id attribute, then bandwidth, then the empty string if neither is present.
     */
    override val representationId = attributes["id"] ?: attributes["bandwidth"] ?: ""
    val language = attributes["lang"] ?: "Unknown"
    // segment template
    var timelineElements: MutableList<SegmentTimelineElement>? = null
    var timescale = 1L
    /**
     * Starts at -Long.MAX_VALUE and keeps that value until a caller assigns one.
     */
    var duration = -Long.MAX_VALUE
    var segmentStartNumber = 1L

    open fun addSegment(representation: DashRepresentation, nextIndex: Long) {
        // Appends index 1 with label (basePathUrl from ProgressStreamItem's init) as its URL on
        // each call; cached is true only when manifestType, which honours overrideType, is
        // ManifestTypeBitrate.
        segments.add(CachedSegmentInfo(1, label, cached = manifestType == ManifestType.ManifestTypeBitrate))

    }

    fun copyFrom(copy: DashStreamItem) {
        this.overrideName = copy.overrideName
        // Copied into a new list, so adding or removing elements in one item's list leaves the
        // other's unchanged; overrideType is not copied.
        this.timelineElements = copy.timelineElements?.toMutableList()
        this.timescale = copy.timescale
        this.duration = copy.duration
        this.segmentStartNumber = copy.segmentStartNumber
    }
}
