package app.cache

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger
import app.manifest.ProgressStreamItem
import app.manifest.StreamSegment
import app.manifest.BitrateStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * Performs the read-ahead cache processing for a [CacheJobState].
 *
 * @property control The [CacheManager] controlling this process
 * @property job The [CacheJobState] associated with this [CacheProcessingJob]
 * @property segment The segment which set off this processing job
 */
class CacheProcessingJob(private val control: CacheManager, private val job: CacheJobState, private val segment: StreamSegment) {
    /**
     * This function runs the code used to perform the processing for a cache job
     */
    suspend fun run(scope: CoroutineScope) {
        if (!scope.isActive) {
            Logger.Forest.v("CacheProcessingControl: Job for ${job.name} is no longer active.")
            return
        }

        // If the network is determined to be unacceptable, this indicates that we should not continue performing any cache processing
        if (control.config.networkUnacceptable) {
            Logger.Forest.v("CacheProcessingControl: Job for ${job.name} finishing. Network unacceptable.")
            return
        }

        // Compare this segment's index with the index recorded for the job, then record this segment's index.
        var checkProcess = false
        var reprocess = false
        val streamIndex = segment.index
        // The two branches cover every index, so exactly one flag is set. The index is then
        // recorded no matter which branch ran.
        if (streamIndex >= job.startingIndex) {
            checkProcess = true
        } else if (streamIndex < job.startingIndex) {
            reprocess = true
        }
        job.startingIndex = streamIndex
        // Move on to next stream segment
        val segIndex = streamIndex + 1


        if (!scope.isActive) {
            Logger.Forest.v("CacheProcessingControl: Job for ${job.name} is no longer active.")
            return
        }

        // Return if neither flag was set
        if (!checkProcess && !reprocess) return

        // Check if enough stream segments have been processed yet. If not, no need to continue and bother with searching
        if (segIndex < control.config.minimumStartingIndex && segment.manifestType != ManifestType.ManifestTypeCC) {
            Logger.Forest.v("CacheProcessingControl: Job for ${job.name} finishing. Have not seen enough segments yet.")
            return
        }

        val stream = control.config.findItemForUuid(segment.parent.uuid) as? ProgressStreamItem
        // If the parent stream can't be found, stop processing
        if (stream == null) {
            Logger.Forest.e("CacheProcessingControl: Job for ${job.name} finishing. Parent stream not found for segment $segment.")
            return
        }

        // If the parent stream has no segments, return
        if (stream.segments.size == 0) {
            Logger.Forest.v("CacheProcessingControl: Job for ${job.name} finishing. Parent stream segment count is 0.")
            return
        }

        // If lookahead processing for the parent stream is already complete, return
        if (!stream.isContinuing()) {
            Logger.Forest.v("CacheProcessingControl: Job for ${job.name} finishing. Parent stream lookahead processing is complete.")
            return
        }

        // A negative offset means it has not been set yet, so only the first processing run stamps
        // the current time.
        if(stream.offset < 0){
            stream.offset = System.currentTimeMillis()
        }
        // Caps the look-ahead size at the remaining download budget. For example, a look-ahead
        // count of 10, a maximum of 8 and 5 already downloaded give 8 - 5 = 3, so 3 is used.
        var findSetCount = control.config.lookAheadSegmentCount
        val diffFromDownloadMax = control.config.lookAheadMaximumVideoSegmentDownloadCount - control.config.lookAheadSegmentDownloadCount
        if (diffFromDownloadMax < findSetCount) {
            findSetCount = diffFromDownloadMax
        }
        // The collector takes a 0-based list position, so collection starts three past the
        // triggering segment: a segment at index 4 gives segIndex 5 and position 6, segment 7. The
        // two segments between are the player's next requests, which the player path caches.
        val collector = LookAheadCandidateSearch(scope, stream, segIndex + 1, findSetCount, control)
        val (uncachedSegments, result) = withContext(control.readAheadDispatcher) {
            collector.search()
        }

        // A negative value means it has not been set yet, so only the first run that gets this far
        // records the time.
        if(stream.expectedLength < 0){
            stream.expectedLength = System.currentTimeMillis()
        }

        if (uncachedSegments.isEmpty()) {
            // If there are no uncached segments found ahead, then check if the stream can be marked as complete and cancel the job
            if (stream.isContinuing()) {
                stream.checkProcessingComplete(control.config, result)
                if (stream.isContinuing()) {
                    Logger.Forest.v("CacheProcessingControl: Job for ${job.name} finishing. No eligible candidates found.")
                    return
                }
            }
            job.cancel(CacheJobState.CancellationReason.PROCESSING_COMPLETE)
            Logger.Forest.v("CacheProcessingControl: Job for ${job.name} cancelled. Reading-ahead processing completed previously for parent: $stream")
            return
        }
        Logger.Forest.v("CacheProcessingControl: Job for ${job.name} processing ${uncachedSegments.size} (${uncachedSegments.first().index} - ${uncachedSegments.last().index}) items for parent: $stream")
        // Iterate through the result and determine which streams must be downloaded
        var retry = false
        var count = 0
        for (current in uncachedSegments) {
            if (!scope.isActive) {
                // If coroutine has been cancelled, no need to do any more work.
                Logger.Forest.v("CacheProcessingControl: Job for ${job.name} is no longer active.")
                return
            }

            // If the network is determined to be unacceptable, stop downloading 2ndary streams
            if (control.config.networkUnacceptable) {
                Logger.Forest.v("CacheProcessingControl: Job for ${job.name} finishing. Network unacceptable.")
                return
            }
            // Skip segments that have already been processed
            if (current.parent != null) continue

            if (control.closed) {
                Logger.Forest.v("CacheProcessingControl: Job for ${job.name} finishing. Shutting down.")
                return
            }
            val item = StreamSegment(current, segment.manifestType, stream, control.sessionId)
            if (control.findCachedStream(item, false)) {
                if(item.video){
                    Logger.Forest.v("lookahead processed ${item.sourceUrl}")
                }
                count++
                stream.failedDownloads = false
                if (current.parent == null) {
                    current.parent = item
                }
                // This stops a cancelled coroutine from moving the job's index forward.
                if (scope.isActive) {
                    // Only update the job's index while still active
                    job.currentIndex = item.index
                }
                if(!control.config.continueReadAheadProcessing(control.cachePool, item)){
                    Logger.Forest.v("CacheProcessingControl: Job for ${job.name} finished. Read-ahead processing is not continuing.")
                    return
                }
            } else {
                if (!scope.isActive) {
                    Logger.Forest.e("findStreamItem failed on item: $item. Coroutine is not active")
                    return
                }
                // A failed lookup on a ready item is logged as a disk-space failure. Otherwise it
                // is treated as a network failure and flagged for retry. Either way, the first
                // failure ends the loop.
                if (item.ready) {
                    Logger.Forest.e("findStreamItem failed on item: $item. Insufficient disk space. No other cache segment candidates will be processed.")
                } else {
                    retry = true
                    stream.failedDownloads = true
                    Logger.Forest.e("findStreamItem failed on item: $item. Network issue suspected. No other cache segment candidates will be processed.")
                }
                break
            }
        }
        if(!retry){
            val last = uncachedSegments.last()
            // Same cap as above: the look-ahead count, at most the remaining download budget.
            val findSetCount = control.config.lookAheadSegmentCount.coerceAtMost(control.config.lookAheadMaximumVideoSegmentDownloadCount - control.config.lookAheadSegmentDownloadCount)
            val index = last.index
            // This looks again from the last segment handled. If more uncached segments exist,
            // read-ahead is relaunched for the triggering segment.
            val collector = LookAheadCandidateSearch(scope, stream, index, findSetCount, control)
            val (segmentsAhead, cachedCount) = withContext(control.readAheadDispatcher) {
                collector.search()
            }
            if (segmentsAhead.isNotEmpty()) {
                control.launchReadAhead(segment)
            }else{
                if(stream.isContinuing()){
                    stream.checkProcessingComplete(control.config, cachedCount)
                }
            }
        }else {
            // A network failure sets networkUnavailable under the lock, and every failing job
            // queues its segment; the contains check keeps a segment from being queued twice.
            control.queueMutex.withLock {
                control.networkUnavailable = true
                if (!control.pendingItems.contains(segment)) control.pendingItems.add(segment)
            }
            if (control.config.playAssureLoggingEnabled) Logger.Forest.v("Reading-ahead processing encountered network error on stream: $stream")
            return
        }
        if(stream.isDownloaded()){
            if (control.config.playAssureLoggingEnabled) {
                // toSeconds truncates, so 4500 ms elapsed since the first request logs as 4.
                val time = System.currentTimeMillis() - control.firstRequestTime
                val secs = TimeUnit.MILLISECONDS.toSeconds(time)
                Logger.Forest.v("Reading-ahead processing completed fully in ($secs) seconds for stream: $stream")
            }
            if(stream is BitrateStream){
                control.config.bitrateProgress(stream)
            }
        }else {
            // count includes only segments cached by this run's loop, not those skipped because
            // they were already handled.
            if (control.config.playAssureLoggingEnabled) Logger.Forest.v("Reading-ahead processing completed partially, ($count/${uncachedSegments.size}) segments for stream: $stream")
        }
    }

}
