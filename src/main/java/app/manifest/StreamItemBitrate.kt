/*
 * Adapts a DashStreamItem to BitrateStream, reading uuid, segments, extras and attributes from the
 * wrapped item rather than from this object. bitrateManifest also serves as the base path.
 */
package app.manifest

import com.briridor.common.utility.Logger

class StreamItemBitrate(
    val streamItem: DashStreamItem,
    bitrateManifest: String
) : BitrateStream(streamItem.sourceUrl, bitrateManifest, streamItem.headers, bitrateManifest) {
    /**
     * Copied once at construction, so uuid returns the wrapped item's value as of that moment.
     */
    val streamUuid: String = streamItem.uuid

    override val uuid: String get() {
        return streamUuid
    }

    /**
     * Unlike BitrateStream.segments, this ignores parent and always returns the wrapped item's
     * list.
     */
    override val segments: MutableList<CachedSegmentInfo> get() {
        return streamItem.segmentList
    }

    override val extras: LinkedHashMap<Int, CachedSegmentInfo> get() {
        return streamItem.extras
    }

    /**
     * Reads only "bandwidth", with no "average-bandwidth" preference. A missing or unparsable
     * value yields 0.
     */
    override fun parseBandwidth(): Long {
        try {
            val value = streamItem.headers["bandwidth"]
            if (value != null) {
                return value.toLong()
            }
            Logger.Forest.w("Video bitrate missing")
        } catch (e: NumberFormatException) {
            Logger.Forest.w("Video bitrate parse failed")
        }
        return 0L
    }

    override fun parseCodecs(): String {
        return streamItem.headers["codecs"]
            ?.split(",")
            ?.map { it.trim() }
            ?.sorted()
            ?.joinToString(",")
            ?: "unknown"
    }

    /**
     * DASH width 1920 and height 1080 give "1920x1080", which videoWidth and videoHeight split. If
     * either attribute is missing, the result is "unknown".
     */
    override fun parseResolution(): String {
        val width = streamItem.headers["width"]
        val height = streamItem.headers["height"]
        return if (width != null && height != null) "${width}x$height" else "unknown"
    }
}
