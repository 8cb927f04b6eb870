package app.manifest

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType
import java.text.DateFormat

abstract class BitrateStream(
    sourceUrl: String,
    val bitrateManifest: String,
    attributes: Map<String, String>,
    basePathURL: String
) : ProgressStreamItem(sourceUrl, StreamItemType.SubManifest, ManifestType.ManifestTypeBitrate, attributes, basePathURL) {
    /**
     * False until markReady() is called. Not StreamItem.ready, which marks a pass-through item.
     */
    @JvmField
    var streamReady = false

    @JvmField
    var parent: BitrateStream? = null

    /**
     * Each value is parsed once, on first access. Header changes after that are not seen.
     */
    val bandwidth: Long by lazy { parseBandwidth() }
    val codecs: String by lazy { parseCodecs() }
    val resolution: String by lazy { parseResolution() }

    /**
     * Width and height read from resolution "WxH"; -1 when it is not known.
     */
    val videoWidth: Int get() = resolution.substringBefore('x').toIntOrNull() ?: -1
    val videoHeight: Int get() = resolution.substringAfter('x', "").toIntOrNull() ?: -1

    /**
     * Every player request for one of this stream's segments, repeats included (the resolver's
     * pendingCount; totalCount counts distinct segments).
     */
    val segmentRequests: Int get() = pendingCount

    /**
     * True while the stream is served from a pass-through source instead of its saved file.
     */
    val passthrough: Boolean get() = passThroughSource != null

    @JvmField
    var flagged = false

    @JvmField
    var level = 0

    open fun isReady(): Boolean {
        return streamReady
    }

    open fun markReady() {
        streamReady = true
    }

    fun getParent(): BitrateStream? {
        return parent
    }

    /**
     * A child stream reports its parent's bandwidth, not its own.
     */
    val effectiveBandwidth: Long get() {
        return parent?.bandwidth ?: bandwidth
    }

    // Flag and level are kept on the parent stream when one is set.
    var isFlagged: Boolean
        get() {
            return parent?.isFlagged ?: flagged
        }
        /**
         * With a parent set, the flag is written on the topmost ancestor, where it is read, and this
         * stream's own field is left untouched.
         */
        set(flagged) {
            val it = parent
            if (it != null) {
                it.isFlagged = flagged
            } else {
                this.flagged = flagged
            }
        }

    /**
     * Segments come from the parent chain. The own list is used only when there is no parent.
     */
    override val segments: MutableList<CachedSegmentInfo> get() {
        return parent?.segments ?: segmentList
    }

    /**
     * The level is read from the topmost ancestor and written there by setLevel.
     */
    fun getLevel(): Int {
        return parent?.getLevel() ?: level
    }

    fun setLevel(level: Int) {
        val it = parent
        if (it != null) {
            it.setLevel(level)
        } else {
            this.level = level
        }
    }

    abstract fun parseBandwidth(): Long

    abstract fun parseCodecs(): String

    abstract fun parseResolution(): String

    /**
     * Reading bandwidth and codecs here triggers their lazy parse if it has not run yet.
     */
    final override fun toString(): String {
        return javaClass.simpleName + " Bitrate: " + bandwidth + " Codecs: " + codecs + " sourceUrl: " + sourceUrl +
            " Requested: " + DateFormat.getDateInstance().format(offset)
    }
}
