package app.dash

import app.manifest.CachedSegmentInfo
import app.manifest.DashSingleSegmentItem
import app.manifest.DashStreamItem
import app.manifest.DashTemplateStreamItem
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger

/**
 * Settings for one segment base level, merged with its parent at construction: attributes are
 * combined, then stream items are taken from the parent and then the grandparent.
 */
data class DashSegmentBase(
    /**
     * The base download path for this segment
     */
    var baseUrl         : String,
    /**
     * The stream item associated with this segment base MPD section
     */
    var streamItem: DashStreamItem? = null,
    /**
     * The representation associated with this segment base
     */
    val representation: DashRepresentation? = null,
    /**
     * The parent segment base
     */
    val parent          : DashSegmentBase? = null,
    /**
     * The mime type for content as inherited from parent or actual if available
     */
    var mimeType        : String?          = parent?.mimeType,
    /**
     * The download manifest type as inherited from parent or actual if available
     */
    var manifestType    : ManifestType     = parent?.manifestType ?: ManifestType.ManifestTypeBitrate,
    /**
     * A map of any elements which relate to this object and their associated values
     */
    var attributes      : MutableMap<String, String> = mutableMapOf()
        ) {
    init {
        parent?.let { parent ->
            // just combine our elements and parents
            val attrs = mutableMapOf<String,String>()
            val keys = attributes.keys + parent.attributes.keys
            keys.forEach {
                // Our own value wins over the parent's for the same key; keys found on either side
                // are kept.
                attrs[it] = attributes[it] ?: parent.attributes[it] ?: ""
            }
            attributes = attrs
            // The parent goes before the grandparent, so the parent's item is copied in first and
            // the grandparent's segments are appended after it.
            parent.streamItem?.let { inheritStreamItem(it) }
            parent.parent?.streamItem?.let { inheritStreamItem(it) }
        }
    }

    /**
     * Here we copy the details from a parent stream item.
     * Without a stream item of our own the parent's is copied; otherwise, where both are
     * single segment items, the parent's segments are added to ours.
     */
    fun inheritStreamItem(streamItem: DashStreamItem) {
        // With an item already present, only two single segment items are merged; any other
        // pairing keeps ours and just logs a warning.
        this.streamItem?.let { item ->
            if (item is DashSingleSegmentItem && streamItem is DashSingleSegmentItem) {
                // Our extras win over incoming ones under equal keys. The cache flag is recomputed
                // from our item's manifest type, not the source's.
                item.extras.putAll(streamItem.extras.filterKeys { it !in item.extras }.map {
                    it.key to CachedSegmentInfo(
                        it.value.index,
                        it.value.segmentUrl,
                        it.value.independent,
                        item.manifestType == ManifestType.ManifestTypeBitrate,
                        it.value.encrypted,
                        it.value.localFileHint,
                        it.value.byteRangeStart,
                        it.value.byteRangeLength
                    )
                }.toMap())
                // Appended segments are renumbered after ours: with 3 existing segments, the
                // incoming ones get indices 3, 4 and 5. Extras keep their original indices.
                val startNumber = item.segments.size
                item.segments.addAll(streamItem.segments.mapIndexed { index, it ->
                    CachedSegmentInfo(
                        startNumber + index,
                        it.segmentUrl,
                        it.independent,
                        item.manifestType == ManifestType.ManifestTypeBitrate,
                        it.encrypted,
                        it.localFileHint,
                        it.byteRangeStart,
                        it.byteRangeLength
                    )
                })
            } else Logger.w("Child stream item overrides a parent stream item in the dash manifest")
        } ?: run {
            // copy the source stream and add it as instance data
            this.streamItem = when (streamItem) {
                is DashTemplateStreamItem -> DashTemplateStreamItem(
                    streamItem.sourceUrl.drop(0),
                    streamItem.manifestType,
                    streamItem.headers.toMap(),
                    streamItem.label.drop(0),
                    streamItem.mediaTemplate,
                    streamItem.initTemplate
                ).also { it.copyFrom(streamItem) }
                is DashSingleSegmentItem ->
                    DashSingleSegmentItem(
                        streamItem.sourceUrl.drop(0),
                        streamItem.manifestType,
                        streamItem.headers.toMap(),
                        streamItem.label.drop(0)
                    ).also { it.copyFrom(streamItem) }
                else ->
                    DashStreamItem(
                        streamItem.sourceUrl.drop(0),
                        streamItem.manifestType,
                        streamItem.headers.toMap(),
                        streamItem.label.drop(0)).also { it.copyFrom(streamItem) }
            }
        }
    }



}
