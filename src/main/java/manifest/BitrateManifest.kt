/*
 * Base for a bitrate sub-manifest whose bitrate and codecs are computed once by subclasses on
 * first read. When a parent is set, index, the flag and the segment list are read from and written
 * to the parent, which recurses up the chain to the root, while the ended state stays on each
 * instance.
 */
package manifest

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType
import java.text.DateFormat

abstract class BitrateManifest(sourceUrl: String,
                               val bitrateManifest: String,
                               attributes: Map<String, String>,
                               basePathURL: String) : ManifestStreamItem(sourceUrl, StreamItemType.SubManifest, ManifestType.ManifestTypeBitrate, attributes, basePathURL) {

    private var ended = false
    var parent : BitrateManifest? = null

    // Reads and writes go to the parent manifest when one is set.
    private var _index = 0
    var index : Int
    get() {
        return parent?.index ?: _index
    }
    set(value) {
        val p = parent
        if (p != null) p.index = value else _index = value
    }

    open fun isEnded() = ended

    open fun end() {
        ended = true
    }

    /**
     * Kotlin lazy is synchronized by default, so computeBitrate runs at most once per instance,
     * even across threads.
     */
    private val bitrateLazy = lazy { computeBitrate() }
    val bitrate : Long get() {
        return bitrateLazy.value
    }

    private val codecsLazy = lazy { computeCodecs() }
    val codecs : String get() {
        return codecsLazy.value
    }

    private val requestedLazy = lazy { computeRequested() }

    /**
     * Reads only the direct parent's own bitrate, not a grandparent's, and falls back to this
     * manifest's bitrate when there is no parent.
     */
    val rootBitrate : Long get() = parent?.bitrate ?: bitrate

    // The flag is read from and written on the root manifest.
    private var flagged = false
    fun isRootFlagged() = parent?.isRootFlagged() ?: flagged
    fun setFlagged(flagged: Boolean) {
        parent?.let { it.setFlagged(flagged) } ?: run {
            this.flagged = flagged
        }
    }

    override fun getSubItems(): List<SegmentEntry> {
        return parent?.let { it.getSubItems() } ?: segments
    }
    abstract fun computeBitrate() : Long
    abstract fun computeCodecs() : String
    abstract fun computeRequested() : String

    final override fun toString() = "${javaClass.simpleName} Bitrate: $bitrate Codecs: $codecs sourceUrl: $sourceUrl Requested: ${DateFormat.getDateInstance().format(requestedTime)}"
}
