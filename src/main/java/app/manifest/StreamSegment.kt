/*
 * Represents one downloadable media or key segment as a StreamItem tied to its parent stream. It
 * is built either from a URL and byte range or from a CachedSegmentInfo, which also classifies it
 * as video or audio by the parent's type. getPlaylistPath derives a local file name under
 * localPath from the hint, key flag, byte range and video/audio fields, and caches it in
 * playlistPath. remove deletes that file, and toString gives a one-line summary.
 */
package app.manifest

import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType
import app.disk.DiskCache
import java.text.DateFormat

class StreamSegment : StreamItem {
    @JvmField
    val parent: ProgressStreamItem
    @JvmField
    var startOffset: Long = -1
    @JvmField
    var endOffset: Long = -1
    @JvmField
    val byteRangeStart: Int
    @JvmField
    val byteRangeLength: Int

    @JvmField
    var localFileHint: String? = null
    @JvmField
    val index: Int
    @JvmField
    var key = false
    @JvmField
    var encrypted = false
    var video = false

    var audioGroupId: String? = null
    var representationId: String? = null

    constructor(segmentURL: String, index: Int, manifestType: ManifestType,  parent: ProgressStreamItem,
                byteRangeStart: Int, byteRangeLength: Int) : super(
        segmentURL,
        StreamItemType.Segment,
        manifestType
    ) {
        this.index = index
        this.parent = parent
        this.byteRangeStart = byteRangeStart
        this.byteRangeLength = byteRangeLength
    }

    /**
     * localPath is set to cacheManagerInstanceId, which getPlaylistPath uses as the directory for
     * every file name it builds.
     */
    constructor(segmentInfo: CachedSegmentInfo,  manifestType: ManifestType, parent: ProgressStreamItem,
                cacheManagerInstanceId: String) : this(segmentInfo.segmentUrl, segmentInfo.index, manifestType, parent,
        segmentInfo.byteRangeStart, segmentInfo.byteRangeLength) {
        localFileHint = segmentInfo.localFileHint
        key = segmentInfo.independent
        encrypted = segmentInfo.encrypted
        this.localPath = cacheManagerInstanceId
        if (parent is BitrateStream) {
            video = true
            // For video, startOffset holds the parent's bandwidth and endOffset the grandparent's
            // bandwidth, or the parent's own when there is no grandparent; endOffset goes into the
            // file name.
            startOffset = parent.bandwidth
            endOffset = parent.parent?.bandwidth ?: (parent.bandwidth)
        }
        else if (parent is AudioSubManifest) {
            video = false
            audioGroupId = parent.groupId
            representationId = parent.representationId
        }
        else {
            video = false
        }
    }

    override fun getPlaylistPath(): String? {
        var path = playlistPath
        // The path is built once and cached, so later changes to the hint, key or offsets do not
        // rename the file.
        if (path == null) {
            // build the local path
            var fileName = ParserUtils.lastPathComponent(this.sourceUrl)
            // A nonempty hint takes priority over every other rule: the file becomes hint-fileName
            // with no byte range or prefixes.
            if (localFileHint.isNullOrEmpty().not()) {
                val separator = if (localFileHint?.isNotEmpty() == true) "-" else ""
                path = "${localPath}/$localFileHint$separator$fileName"
            }
            else if (key) {
                // Key files are named from uuid instead of the URL.
                path = "$localPath/KEY-$uuid.BIN"
            }
            else {
                // The range is added only when the start is at least 0 and the length is positive,
                // which keeps the -1 defaults out of the name.
                if (byteRangeStart >= 0 && byteRangeLength > 0) {
                    fileName = "$fileName-$byteRangeStart-$byteRangeLength"
                }
                if (video) {
                    // For example, if lastPathComponent gives seg5.ts, with range 0 and 100, index
                    // 5 and endOffset 800000, the file is vs-5-800000-seg5.ts-0-100 under
                    // localPath.
                    fileName = "vs-$index-$endOffset-" + fileName
                }
                else {
                    val groupId = audioGroupId
                    val representationId = representationId
                    // Audio segments get group and representation ids when both are set, the group
                    // id alone when only that is set, and a plain s- prefix otherwise.
                    fileName = if (groupId != null && representationId != null) {
                        "as-ag-an-$index-${groupId}-${representationId}-" + fileName
                    }
                    else {
                        if (groupId != null) {
                            "as-ag-$index-${groupId}-" + fileName
                        }
                        else {
                            "s-" + fileName
                        }
                    }
                }
                path = "$localPath/$fileName"
            }
            playlistPath = path
        }
        return playlistPath
    }

    /**
     *
     *
     * Removes this cache item from the file system.
     *
     * @return The amount of data deleted from the file system
     */
    override fun remove(): Long {
        var length = 0L
        val path = getPlaylistPath()
        // Returns the size only when there is data, a path exists and the delete succeeds; in
        // every other case it reports 0 bytes removed.
        if (getSize() > 0 && path != null && DiskCache.CacheFileUtils.deleteFile(path)) {
            length = getSize()
        }
        return length
    }

    /**
     * Failure state comes from the parent stream, not from this segment.
     */
    override fun hasFailedDownloads(): Boolean = parent.hasFailedDownloads()

    override fun toString(): String {
        val kNeededLength = 80
        val sb = StringBuilder(kNeededLength)
        sb.append(this::class.java.simpleName)
        sb.append(' ')
        sb.append(
            when (manifestType) {
                ManifestType.ManifestTypeMaster -> "Master"
                ManifestType.ManifestTypeBitrate -> "BR"
                ManifestType.ManifestTypeAudio -> "AU"
                ManifestType.ManifestTypeCC -> "CC"
                ManifestType.HlsManifestTypeIframe -> "IF"
                ManifestType.ManifestTypeApplication -> "Application"
            }
        )
        sb.append(':')
        // For video segments this prints the parent bandwidth assigned in the constructor;
        // otherwise it prints -1 unless a caller sets it.
        sb.append(startOffset)
        sb.append(' ')
        sb.append(
            if (key) {
                "-key-"
            }
            else if (video) {
                "video"
            }
            else {
                "audio"
            }
        )
        sb.append(' ')
        sb.append(sourceUrl)
        sb.append(' ')
        sb.append(
            DateFormat.getDateInstance().format(offset)
        )
        return sb.toString()
    }
}
