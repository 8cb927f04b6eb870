/*
 * Holds per-segment cache data on top of SegmentInfoBase: independent, cached and encrypted flags,
 * a local file hint, byte range (-1 by default), downloaded size, retry count and owning item.
 */
package app.manifest

import com.briridor.common.manifeststream.SegmentInfoBase

class CachedSegmentInfo(
    index: Int,
    segmentUrl: String,
    val independent: Boolean = false,
    val cached: Boolean = false,
    val encrypted: Boolean = false,
    val localFileHint: String = "",
    byteRangeStart: Int = -1,
    byteRangeLength: Int = -1,
    var downloadedSize: Long = 0,
    var retryCount: Int = 0,
    var parent: StreamItem? = null,
) : SegmentInfoBase(index, segmentUrl, 0f, byteRangeStart, byteRangeLength) {
}
