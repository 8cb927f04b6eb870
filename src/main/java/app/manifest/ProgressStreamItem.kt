/*
 * Turns a downloaded playlist into parsed stream data and tracks how many of the item's segments
 * have finished downloading. processAndSave hands the bytes to InlinePlaylistParser together with
 * this item. countSegmentDownload then counts each segment at most once under a coroutine Mutex,
 * reports cache and progress to the config, and switches to AllSegmentsDownloaded when the count
 * reaches the segment total. checkProcessingComplete chooses a final status when that total is not
 * reached.
 */
package app.manifest

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemProcessingStatus
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.utility.Logger
import com.briridor.playassure.PlayAssureConfigImpl
import hls.parser.InlinePlaylistParser
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.BufferedSource
import okio.Source
import okio.buffer

open class ProgressStreamItem(
    sourceUrl: String,
    type: StreamItemType,
    manifestType: ManifestType,
    attributes: Map<String, String>,
    basePathUrl: String
) : StreamItem(
    sourceUrl,
    type,
    manifestType
) {
    open val sourceLabel: String = ""
    open val representationId: String = ""

    @JvmField
    var downloadedCount = 0
    @JvmField
    var pendingCount = 0
    @JvmField
    var totalCount = 0

    private val downloadLock = Mutex()

    init {
        // Attributes become the headers and basePathUrl becomes the label, which
        // DashStreamItem.addSegment uses as a segment URL.
        headers = attributes
        label = basePathUrl
    }

    override suspend fun processAndSave(buffer: BufferedSource, expectedSize: Long): Long {
        return readDownloadedBytes(this, buffer)
    }

    private suspend fun readDownloadedBytes(item: ProgressStreamItem, source: BufferedSource): Long {
        val parser = InlinePlaylistParser((source as Source).buffer(), item)
        val results = parser.parsePlaylist()
        // The item passed to the parser supplies the result: its contentLength is returned on
        // success, and 0 on failure.
        return if (results.success) item.contentLength else 0
    }

    // Counts a downloaded segment once and records its size
    suspend fun countSegmentDownload(config: com.briridor.playassure.PlayAssureConfigImpl, segmentIndex: Int, lookAhead: Boolean, len: Long) {
        downloadLock.withLock {
            // segmentIndex is 1-based: segment 3 is read from segments[2], so the value must lie
            // in 1..segments.size or the list lookup throws.
            val indexToCheck = segmentIndex - 1
            // A nonzero downloadedSize marks the segment as counted; a call with len 0 could not
            // mark it, so it is not counted and the segment can be counted later.
            if (len == 0L) return@withLock
            if (segments[indexToCheck].downloadedSize != 0L) {
                // already counted: prevents double counting
                if (config.playAssureLoggingEnabled) {
                    Logger.Forest.v(
                        "Skipped incrementing download count for segment " + segments[indexToCheck].segmentUrl
                                + ". Already counted with filesize of " + segments[indexToCheck].downloadedSize + "."
                    )
                }
                return@withLock
            }
            ++downloadedCount
            if (lookAhead) {
                ++config.lookAheadSegmentDownloadCount
            }
            // downloadedSize is set only after the counters move, and under the lock, so a
            // concurrent call for the same segment sees the nonzero size and skips.
            val checkedSegment = segments[indexToCheck]
            checkedSegment.downloadedSize = len
            if (checkedSegment.cached) {
                config.updateSegmentsCached(indexToCheck)
            }
            // With 4 segments, the fourth distinct counted segment makes downloadedCount 4 and
            // sets AllSegmentsDownloaded; BitrateStream items report through bitrateProgress, all
            // others through otherProgress.
            if (segments.size == downloadedCount) {
                processingStatus = StreamItemProcessingStatus.AllSegmentsDownloaded
                if (this is BitrateStream) {
                    config.bitrateProgress(this)
                } else {
                    config.otherProgress()
                }
            }
        }
    }

    // Updates the processing status when not all segments have been counted yet
    fun checkProcessingComplete(config: com.briridor.playassure.PlayAssureConfigImpl, count: Int) {
        // Everything has been counted already, so the status is left as is and only a log line is
        // written if the item is not downloaded.
        if (segments.size == downloadedCount) {
            if (!isDownloaded()) {
                Logger.Forest.v("Processing should be complete for $this!")
            }
            return
        }
        if (count > 0) {
            // count adds alternative segments: with 10 segments, 7 counted and count 3, 7 + 3 ≥ 10
            // and the status becomes AllSegmentsWithSomeAlternativeSegmentsDownloaded; with count
            // 2 it falls through to SegmentLookaheadTerminated.
            if (downloadedCount + count >= segments.size) {
                processingStatus = StreamItemProcessingStatus.AllSegmentsWithSomeAlternativeSegmentsDownloaded
                return
            }
        } else if (!config.lookAheadBehindPlayer) {
            return
        }
        processingStatus = StreamItemProcessingStatus.SegmentLookaheadTerminated
    }
}
