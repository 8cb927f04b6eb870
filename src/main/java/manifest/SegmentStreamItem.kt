/*
 * Represents one media segment, initialization segment or key that belongs to a parent stream, and
 * gives it a file name under the cache instance directory. The SegmentInfo constructor copies the
 * URL, index, byte range and flags, then takes the bitrate or the audio group and codec from the
 * parent, and getLocalPath builds the name from these values. cachedLength removes the file and
 * reports how many bytes were freed.
 */
package manifest

import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType
import app.storage.CacheStorage
import java.text.DateFormat

class SegmentStreamItem : StreamItem {
    val index: Int
    private val parent: ParentStreamItem
    /**
     * A byte range is added to the file name only when the start is 0 or more and the length is
     * positive.
     */
    private val byteRangeStart: Int
    private val byteRangeLength: Int
    var isKey: Boolean = false
    var isInit: Boolean = false

    /**
     * Whether the segment belongs to a video stream; otherwise it is treated as audio
     * */
    var isVideo: Boolean = false
    @JvmField
    var segmentGroupId: String? = null
    /**
     * For video segments this is the bitrate of the parent's parent, or the parent's own bitrate
     * when there is none; it becomes part of the file name.
     */
    var expectedSize: Long = -1
    var  downloadedSize: Long = -1
    var audioGroupId: String? = null
    var audioCodec: String? = null

    constructor(
        sourceUrl: String,
        index: Int,
        manifestType: ManifestType,
        parent: ParentStreamItem,
        byteRangeStart: Int,
        byteRangeLength: Int
    ) : super(sourceUrl, StreamItemType.Segment, manifestType) {
        this.parent = parent
        this.index = index
        this.byteRangeStart = byteRangeStart
        this.byteRangeLength = byteRangeLength
    }

    constructor(
       segmentInfo: SegmentInfo,
        manifestType: ManifestType,
        parent: ParentStreamItem,
        cacheManagerInstanceId: String
    ) : this(
        segmentInfo.segmentUrl,
        segmentInfo.index,
        manifestType,
        parent,
        segmentInfo.byteRangeStart,
        segmentInfo.byteRangeLength
    ) {
        segmentGroupId = segmentInfo.segmentGroupId()
        isKey = segmentInfo.isKey
        isInit = segmentInfo.isInit
        setCacheInstanceId(cacheManagerInstanceId)
        // Video is inferred only from a BitrateManifest parent; an AudioItem parent fills in the
        // audio group and codec.
        if (parent is BitrateManifest) {
            isVideo = true
            val mp: BitrateManifest = parent
            downloadedSize = mp.getBitrate()
            val mt: BitrateManifest? = mp.getParent()
            expectedSize = if (mt != null) mt.getBitrate() else downloadedSize
        } else if (parent is AudioItem) {
            isVideo = false
            audioGroupId = parent.getGroupId()
            audioCodec = parent.getCodec()
        } else {
            isVideo = false
        }
    }

    public override fun getLocalPath(): String? {
        // The path is computed once and kept, so changing the flags or group id afterwards does
        // not rename the file.
        if (this.localPath == null) {
            var assignedPath = ParserUtils.lastPathComponent(getSourceUrl())
            // A non-empty group id takes precedence over the key flag, and the key flag over the
            // stream-based name; for example, group g1 and URL .../seg5.ts give
            // <instance>/g1-seg5.ts.
            if (!segmentGroupId.isNullOrEmpty()) {
                localPath = "$cacheInstanceId/$segmentGroupId-$assignedPath"
            } else if (isKey) {
                localPath = "$cacheInstanceId/KEY-${getId()}.BIN"

            } else {
                if (byteRangeStart >= 0 && byteRangeLength > 0) {
                    assignedPath = "$assignedPath-$byteRangeStart-$byteRangeLength"
                }
                // Example: video index 3, expectedSize 800000, file seg3.ts and no byte range give
                // vs-3-800000-seg3.ts.
                var segRef: String = if (isVideo)
                    "vs-$index-$expectedSize"
                else if (audioGroupId != null && audioCodec != null)
                    "as-ag-an-$index-$audioGroupId-$audioCodec"
                else if (audioGroupId != null)
                    "as-ag-$index-$audioGroupId"
                else
                    "s"
                localPath = "$cacheInstanceId/$segRef-$assignedPath"

            }
        }
        return  localPath
    }

    /**
     * Attempt to delete the file from disk.
     * If the file existed in the cache then the full size of the file is returned
     * otherwise 0 is returned.
     * @return cache space reduction in bytes
     */
    override fun cachedLength(): Long {
        var cacheReduction: Long = 0
        // Nothing is deleted unless a positive content length is known, and that stored length is
        // what gets returned once deletion succeeds.
        if (getContentLength() > 0) {
            val lp = getLocalPath()
            if (lp != null) {
                if (CacheStorage.deleteFile(lp)) {
                    cacheReduction = getContentLength()
                }
            }
        }
        return cacheReduction
    }

    override fun toString(): String {
        val sb: StringBuilder  = StringBuilder()
        sb.append(this::class.java.simpleName).append(' ')

        val streamRef = when (getManifestType()) {
            ManifestType.ManifestTypeMaster -> "Master"
            ManifestType.ManifestTypeBitrate -> "BR"
            ManifestType.ManifestTypeAudio -> "AU"
            ManifestType.ManifestTypeCC -> "CC"
            ManifestType.HlsManifestTypeIframe -> "IF"
            ManifestType.ManifestTypeApplication -> "Application"
        }
        sb.append(streamRef).append(':').append(downloadedSize).append(' ')
        val segRef = if (isKey) "-key-" else if (isVideo) "video" else "audio"
        sb.append(segRef).append(' ').append(getSourceUrl()).append(' ')
        // Only the date part of the timestamp is printed, in the default locale's format.
        sb.append(DateFormat.getDateInstance().format(timestamp))
        return sb.toString()
    }
}
