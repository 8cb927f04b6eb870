package dash

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger
import manifest.DashPeriod2
import manifest.DashStreamItem
import manifest.MediaSegmentInfo
import manifest.SegmentListInfo

/**
 * This class represents the segment base node.
 * @property baseUrl String
 * @property streamItem DashPeriod2?
 * @property representation MediaStreamItem?
 * @property parent DashSegmentBase?
 * @property mimeType String?
 * @property manifestType ManifestType
 * @property attributes MutableMap<String, String>
 */
data class DashSegmentBase(
    var baseUrl: String,
    var streamItem: DashPeriod2? = null,
    var representation: MediaStreamItem? = null,
    var parent: DashSegmentBase? = null,
    var mimeType: String? = parent?.mimeType,
    var manifestType: ManifestType = parent?.manifestType ?: ManifestType.ManifestTypeBitrate,
    var attributes: MutableMap<String, String> = mutableMapOf(),
) {


    /**
     * A child value wins over the parent's for the same key, and parent keys the child lacks are
     * added. The parent's stream item is merged first, then the grandparent's, so the nearer
     * ancestor supplies the copy.
     */
    init {
        parent?.let {
            val unique = attributes
                .keys
                .plus(it.attributes.keys)
                .associateWith { attr ->
                    attributes[attr] ?: it.attributes[attr] ?: ""
                }
                .toMutableMap()
            // This is a new map, so the map passed to the constructor is not changed by the merge.
            attributes = unique

            // grab parent stream items if the parent has one
            it.streamItem?.let { pstreamItem ->
                mergeStreamItem(pstreamItem)
            }

            // the parent's parent may carry a stream item as well. We need to apply that too.
            it.parent?.streamItem?.let { gpstreamItem ->
                mergeStreamItem(gpstreamItem)
            }
        }


    }

    /**
     * Merges the given stream item into this one. Without a stream item of its own a copy of the given one is
     * taken; two segment lists are combined, any other combination keeps the existing stream item.
     */
    fun mergeStreamItem(i: DashPeriod2) {
        // Only the first merge copies. Later merges either append segment lists or leave the item
        // as it is.
        if (streamItem == null) {
            streamItem = when (i) {
                is DashStreamItem -> DashStreamItem(
                    i.sourceUrl.drop(0), i.manifestType,
                    i.attributes.toMap(), i.basePath.drop(0),
                    i.mediaTemplate, i.initTemplate
                )
                is SegmentListInfo -> SegmentListInfo(
                    i.sourceUrl.drop(0), i.manifestType,
                    i.attributes.toMap(), i.basePath.drop(0)
                )
                else -> DashPeriod2(
                    i.sourceUrl.drop(0), i.manifestType,
                    i.attributes.toMap(), i.basePath.drop(0)
                )
            }.apply {
                // The constructors take only the listed fields, so copyFrom is applied to the new
                // instance after it is built.
                copyFrom(i)
            }
        } else {
            // Only a segment list merged into a segment list is combined. Any other pairing keeps
            // the existing item and logs a warning.
            if (streamItem is SegmentListInfo && i is SegmentListInfo) {
                // both are segment lists: append the incoming segments to the existing ones
                val isBitrate = (streamItem as SegmentListInfo).manifestType == ManifestType.ManifestTypeBitrate
                // isBitrate comes from the existing item's manifest type, not the incoming one.
                // Existing entries win over incoming ones that have the same key.
                val existingMediaMap = (streamItem as SegmentListInfo).segmentsByIndex
                val mediaMap = i.segmentsByIndex.mapValues { (_, v) ->
                    MediaSegmentInfo(
                        v.index,
                        v.segmentUrl,
                        v.isKey,
                        isBitrate,
                        v.isInitSegment,
                        v.initSegment,
                        v.byteRangeStart,
                        v.byteRangeLength
                    )
                }
                existingMediaMap.putAll(mediaMap.filterKeys { it !in existingMediaMap })
                // Incoming segments are renumbered to follow the existing ones. With 5 existing
                // segments, incoming indices 0, 1, 2 become 5, 6, 7. The keys of segmentsByIndex
                // keep the incoming numbering.
                val nseg = (streamItem as SegmentListInfo).segments.size
                val appendedSegments = i.segments.mapIndexed { index, segment ->
                    MediaSegmentInfo(
                        index + nseg,
                        segment.segmentUrl,
                        segment.isKey,
                        isBitrate,
                        segment.isInitSegment,
                        segment.initSegment,
                        segment.byteRangeStart,
                        segment.byteRangeLength
                    )
                }
                (streamItem as SegmentListInfo).segments.addAll(appendedSegments)
            } else {
                // other combinations are not merged
                Logger.w("Child stream item overrides a parent stream item in the dash manifest")
            }
        }

    }

}
