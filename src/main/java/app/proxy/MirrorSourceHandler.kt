/*
 * Finishes a stream item when its source is done. handle launches a coroutine that closes the
 * source and, for a mirrored item that is not ready, drains the mirror's pipe into a segment file.
 * The write is skipped if the cache manager reports a matching look-ahead level. On failure it
 * reports an error event and removes any partial file. It then closes the mirror, marks it done
 * and wakes waiting readers. Finally it clears the item's mirror, pass-through source and ready
 * flag.
 */
package app.proxy

import app.manifest.StreamItem
import app.disk.DiskCache
import com.briridor.common.data.events.errorcategories.PlayAssureErrorCategory
import com.briridor.common.utility.Logger
import com.briridor.playassure.PlayAssureManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.internal.closeQuietly
import okio.BufferedSource
import okio.buffer

/**
 * A [SourceHandler] for a [StreamItem] whose contents are being mirrored to the client.
 */
internal class MirrorSourceHandler(private val manager: PlayAssureManager,
                                   private val streamItem: StreamItem,
                                   private val scope: CoroutineScope) : SourceHandler() {

    /**
     * Writes mirrored segment contents to disk if required, closes the mirror and clears the stream item's sources.
     * @param source the source to be closed.
     */
    override fun handle(source: BufferedSource) {
        // The work is asynchronous, so handle returns before the source is closed or the item's
        // fields are cleared.
        scope.launch {
            source.closeQuietly()
            if (streamItem.passThroughSource != null) {
                Logger.v("Pass Through Source closed for URL: ${streamItem.sourceUrl}.")
            }
            // A pass-through item with no mirror is only closed and then reset below.
            streamItem.mirror?.let { mirror ->
                if (streamItem.passThroughSource != null) {
                    Logger.e("Logic error! Pass through and mirrored source were both set for $streamItem")
                }
                // A ready item is not written again; its mirror is still closed and its fields
                // reset.
                if (!streamItem.ready) {
                    if (manager.cacheManager.matchesLookAheadLevel(streamItem)) {
                        Logger.v("Skipping write of segment $streamItem. A segment with a higher bitrate is already on disk.")
                    } else {
                        try {
                            val mirroredSource = PipeReadingSource(mirror).buffer()
                            val segSize = streamItem.processAndSave(mirroredSource, streamItem.getSize())
                            // Both checks must hold before the item is released and
                            // postProcessDiskWrite runs; a zero size or a missing file leaves the
                            // item unreleased without raising an error.
                            if (segSize > 0 && streamItem.existsOnDisk()) {
                                streamItem.released = true
                                manager.internalConfig.postProcessDiskWrite(streamItem, segSize, false)
                            }
                        } catch (e: Exception) {
                            // Records the file name and line of the current frame for the error
                            // event.
                            val element = Throwable().stackTrace[0]
                            val msg = "Failed to download segment from: $streamItem - ${e.message}"
                            val category = PlayAssureErrorCategory.PlayAssureErrorCode.SEGMENT_CREATION_FAILURE
                            Logger.e(
                                "MirroredSource failure writing segment from: ${streamItem.sourceUrl} (${streamItem.sourceUrl.hashCode()}) to file  ${streamItem.getPlaylistPath()} ${e.message}"
                            )
                            val eventRepository = manager.eventRepository
                            if (eventRepository != null) {
                                eventRepository.createDownloadErrorEvent(
                                    null, null, PlayAssureErrorCategory.DefaultError(
                                        element.fileName,
                                        element.lineNumber,
                                        category,
                                        msg
                                    )
                                )
                            } else {
                                Logger.e(
                                    "Unable to create download error event: Source ${element.fileName} (${element.lineNumber}) $category $msg"
                                )
                            }
                            // Removes the partly written file at the playlist path; deleteFile
                            // resolves it against the cache root and returns false if nothing was
                            // there.
                            streamItem.getPlaylistPath()?.let {
                                if (DiskCache.CacheFileUtils.deleteFile(it)) Logger.v("Removed partial download for file: $it")
                            }
                        }
                    }
                }
                // This cleanup runs after a write, a skip or a caught failure. sourceDone is set
                // before notifyAll, so a woken reader sees that no more data will come.
                mirror.source.close()
                mirror.sourceDone.set(true)
                // Wake any reader waiting on the mirrored buffer.
                synchronized(mirror.buffer) { (mirror.buffer as java.lang.Object).notifyAll() }
                Logger.v("MirroredSource closed for URL: ${streamItem.sourceUrl}.")
            }
            // Runs whether or not the item had a mirror, leaving it with no sources.
            streamItem.mirror = null
            streamItem.passThroughSource = null
            streamItem.ready = false
        }
    }
}
