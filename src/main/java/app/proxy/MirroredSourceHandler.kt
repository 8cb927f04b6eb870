package app.proxy

import app.storage.CacheStorage
import com.briridor.common.utility.Logger
import com.briridor.playassure.PlayAssureManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import manifest.StreamItem
import okhttp3.internal.closeQuietly
import okio.BufferedSource
import okio.buffer

/**
 * A writer for items that have mirrored content.
 */
class MirroredSourceHandler(val manager : PlayAssureManager, val streamItem : StreamItem, val scope : CoroutineScope) : SegmentWriter() {

    /**
     * Process the source. Save the source to disk and then clean up our resources when complete.
     */
    override fun writeSource(source: BufferedSource) {

        // The write runs asynchronously in the given scope, so this method returns before anything
        // is saved.
        scope.launch {

            // The incoming source is closed right away because the bytes are read from the
            // mirrored content.
            source.closeQuietly()
            streamItem.passThroughSource?.let {
                Logger.Forest.v("Pass Through Source closed for URL: ${streamItem.sourceUrl}.")
            }

            streamItem.mirroredContent?.let { mirroredContent ->
                // Double check this.
                streamItem.passThroughSource?.let {
                    Logger.Forest.e("Logic error! Pass through and mirrored source were both set for $streamItem")
                }
                // Only write when no other write is in progress.
                if (!streamItem.writeInProgress) {
                    streamItem.writeInProgress = true
                    // Make sure we aren't writing data for a segment when we already have
                    // a higher bitrate one on disk.
                    if (!manager.cacheManager.hasHigherBitrateSegment(streamItem)) {
                        try {
                            val mirror = MirrorSource(mirroredContent)
                            val len = streamItem.saveSegment(mirror.buffer(), streamItem.contentLength)

                            // The segment is marked complete only when bytes were saved and the
                            // item reports itself cached, so an empty save is not counted.
                            if (len > 0 && streamItem.isCached()) {
                                streamItem.complete = true

                                // Post-processing runs only after a successful write with a
                                // nonzero length.
                                manager.internalConfig.postProcessDiskWrite(streamItem, len, false)
                            }
                        } catch (e: Exception) {
                            Logger.Forest.w("MirroredSource failure writing segment from: ${streamItem.sourceUrl} (${streamItem.sourceUrl.hashCode()}) to file  ${streamItem.localPath()} ${e.message}")
                            // Remove the partially written file.
                            val path = streamItem.localPath()
                            path?.let {

                                var filePath = it
                                CacheStorage.rootPath!!.let { root ->
                                    if (!filePath.startsWith(root)) filePath = "$root/$it"
                                }

                                val f = File(filePath)
                                // A failed delete is ignored; the log line below appears only when
                                // the file was actually removed.
                                val deleted = try {
                                    f.exists() && f.delete()
                                } catch (e: Exception) {
                                    false
                                }
                                if (deleted) {
                                    Logger.Forest.v("Removed partial download for file: $path")
                                }
                            }
                        }
                    } else {
                        Logger.Forest.v("Skipping write of segment $streamItem. A segment with a higher bitrate is already on disk.")
                    }
                } else return@launch // the running write closes the mirror and resets the item

                // Close the mirrored source so pass-through readers see the end of the data.
                mirroredContent.source.close()
                // The closed flag is set after the source is closed and before readers are woken,
                // so a woken reader sees the end of the data.
                mirroredContent.closed.set(true)
                // Wake any readers waiting for more data.
                synchronized(mirroredContent.buffer) {
                    (mirroredContent.buffer as java.lang.Object).notifyAll()
                }
                Logger.Forest.v("MirroredSource closed for URL: ${streamItem.sourceUrl}.")
            }
            // Unless another write was in progress, this reset runs whether the write was skipped,
            // succeeded or failed, which lets a later request write the item again.
            streamItem.mirroredContent = null
            streamItem.passThroughSource = null
            streamItem.writeInProgress = false
        }
    }
}
