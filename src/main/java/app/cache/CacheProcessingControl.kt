package app.cache

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import manifest.BitrateManifest
import manifest.ParentStreamItem
import manifest.SegmentStreamItem
import java.util.concurrent.TimeUnit

/**
 * This class is designed to receive a segment stream item and perform reading ahead cache processing
 * based on the settings of our manager class.
 */
internal class CacheProcessingControl(
    private val job: CacheJobState,
    private val controller: StreamCacheManager,
    private val segment: SegmentStreamItem,
) {

    /**
     * Perform our reading ahead processing of segments. Pending candidates are searched for and processed
     * one at a time based on the cache configuration.
     */
    suspend fun run(scope: CoroutineScope) {
        // Scope activity is checked again after each suspension point below, since the scope can
        // be cancelled while a search or download runs.
        if(!scope.isActive) {
            Logger.v("CacheProcessingControl: Job for ${job.name} is no longer active.")
            return
        }

        if (controller.config.networkUnacceptable) {
            Logger.v("CacheProcessingControl: Job for ${job.name} finishing. Network unacceptable.")
            return
        }

        var isBackfill = false
        var isAdvance = false
        val index = segment.index
        if (index >= job.startingIndex) {
            isAdvance = true
        } else if (index < job.startingIndex) {
            isBackfill = true
        }
        // Stored before any early return, so the next run compares against this segment even if
        // this one does no work.
        job.startingIndex = index

        val nextIndex = index + 1
        if(!scope.isActive) {
            Logger.v("CacheProcessingControl: Job for ${job.name} is no longer active.")
            return
        }

        if (isBackfill || isAdvance) {
            // Don't process segments sent before we've seen enough items. Not important for CC.
            if (nextIndex < controller.config.minimumStartingIndex && segment.manifestType != ManifestType.ManifestTypeCC
            ) {
                Logger.v("CacheProcessingControl: Job for ${job.name} finishing. Have not seen enough segments yet.")
                return
            }

            val parent = controller.config.findItemForUuid(segment.parent.id) as? ParentStreamItem

            // Without a parent stream no processing can continue.
            if (parent == null) {
                Logger.e("CacheProcessingControl: Job for ${job.name} finishing. Parent stream not found for segment $segment.")
                return
            }

            // Perform some safeguards
            if(parent.segments.size == 0) {
                Logger.v("CacheProcessingControl: Job for ${job.name} finishing. Parent stream segment count is 0.")
                return
            }

            // Stop once the parent's lookahead processing is complete.
            if (!parent.isContinuing()) {
                Logger.v("CacheProcessingControl: Job for ${job.name} finishing. Parent stream lookahead processing is complete.")
                return
            }

            // Set the start time for our first look-ahead request on this stream.
            if (parent.processingStartTime < 0) {
                parent.processingStartTime = System.currentTimeMillis()
            }

            // We actually need the number of segments we still need to cache to reach our configured overall cache limit.
            val count = kotlin.math.min(
                controller.config.lookAheadSegmentCount,
                controller.config.lookAheadMaximumVideoSegmentDownloadCount - controller.config.lookAheadSegmentDownloadCount
            )

            // Always run searches using the controller's dispatcher.
            val (candidates, cachedCount) = withContext(controller.readAheadDispatcher) {
                // The search starts two past the incoming segment: for segment index 10, nextIndex
                // is 11 and the search begins at 12. count is the smaller of the per-pass count
                // and what remains of the overall limit, e.g. min(5, 20 - 18) = 2. At zero or
                // below no regular segment is added, only variant initialization sections.
                LookAheadCandidateSearch(this, parent, nextIndex + 1, count, controller).search()
            }

            // Record, if necessary, when the first search on this stream happened.
            if (parent.searchStartTime < 0) {
                parent.searchStartTime = System.currentTimeMillis()
            }

            if (candidates.isEmpty()) {
                // The parent can stop continuing while the search suspends. finishLookAhead may
                // end look-ahead; only if it does, or already has, is the job cancelled below,
                // otherwise this run just ends.
                if (parent.isContinuing()) {
                    parent.finishLookAhead(controller.config, cachedCount)
                    if(parent.isContinuing()) {
                        Logger.v("CacheProcessingControl: Job for ${job.name} finishing. No eligible candidates found.")
                        return
                    }
                }

                // Read ahead processing is complete, so cancel this job.
                job.cancel(CacheJobState.CancellationReason.PROCESSING_COMPLETE)
                Logger.v("CacheProcessingControl: Job for ${job.name} cancelled. Reading-ahead processing completed previously for parent: $parent")
                return
            }

            Logger.v("CacheProcessingControl: Job for ${job.name} processing ${candidates.size} (${candidates.first().index} - ${candidates.last().index}) items for parent: $parent")
            var success = true
            var successCount = 0

            // We loop through the candidates one at a time. After each execution we check for any reason to end
            // processing.
            for (candidate in candidates) {
                if(!scope.isActive) {
                    Logger.v("CacheProcessingControl: Job for ${job.name} is no longer active.")
                    return
                }

                if (controller.config.networkUnacceptable) {
                    Logger.v("CacheProcessingControl: Job for ${job.name} finishing. Network unacceptable.")
                    return
                }

                // The list was built before this loop and resolveCached suspends, so a segment may
                // already have an item by the time it is reached.
                if (candidate.streamItem != null) {
                    // Already has a stream item; skip it.
                    continue
                }

                if(controller.closed) {
                    Logger.v("CacheProcessingControl: Job for ${job.name} finishing. Shutting down.")
                    return
                }

                val item = SegmentStreamItem(
                    info = candidate,
                    manifestType = segment.manifestType,
                    parent = parent,
                    currentSessionId = controller.sessionId
                )

                // Process the segment through the controller.
                if (controller.resolveCached(item, force = false)) {
                    if (item.isVideo) {
                        Logger.v("lookahead processed ${item.sourceUrl}")
                    }

                    // Set the item in our parallel segment
                    if (candidate.streamItem == null) {
                        candidate.streamItem = item
                    }

                    if(scope.isActive) {
                        // Not recorded once the scope is cancelled, so a cancelled job does not
                        // advance its progress.
                        job.lastProcessedIndex = item.index
                    }

                    // Record the successful cache of one of our candidates.
                    successCount++

                    // Once a segment is properly processed we need to check for any reason to stop.
                    if (!controller.config.continueReadAheadProcessing(controller.cacheControl, item)) {
                        Logger.v("CacheProcessingControl: Job for ${job.name} finished. Read-ahead processing is not continuing.")
                        return
                    }
                } else {
                    if(!scope.isActive) {
                        Logger.e("findStreamItem failed on item: $item. Coroutine is not active")
                        return
                    }

                    // Disk shortage stops the loop but leaves success true, so the follow-up
                    // search and completion report still run; only a suspected network failure
                    // takes the queueing branch.
                    if (item.insufficientDiskSpace) {
                        Logger.e("findStreamItem failed on item: $item. Insufficient disk space. No other cache segment candidates will be processed.")
                    } else {
                        // A suspected network issue queues the segment and stops processing.
                        success = false
                        Logger.e("findStreamItem failed on item: $item. Network issue suspected. No other cache segment candidates will be processed.")
                    }
                    // Stop processing candidates after the first failure
                    break
                }
            }

            if (success) {
                // No network failure occurred; search again from the last candidate.
                val lastCandidate = candidates.last()
                val countCheck = kotlin.math.min(
                    controller.config.lookAheadSegmentCount,
                    controller.config.lookAheadMaximumVideoSegmentDownloadCount - controller.config.lookAheadSegmentDownloadCount
                )
                val (segments,cachedCount) = withContext(controller.readAheadDispatcher) {
                    // This pass searches from the last candidate's index, not from nextIndex + 1,
                    // to see whether anything remains after this batch.
                    LookAheadCandidateSearch(this, parent, lastCandidate.index, countCheck, controller).search()
                }

                // Must check for segments AFTER this candidate to fill to lookAheadSegmentCount
                if (segments.isNotEmpty()) {
                    // Schedules another run for the same incoming segment, not for the last cached
                    // candidate.
                    controller.runReadAhead(segment)
                } else {
                    if (parent.isContinuing()) {
                        parent.finishLookAhead(controller.config, cachedCount)
                    }
                }

                reportCompletion(parent, successCount, candidates.size)
            } else {
                // Mark the controller as queued while offline and queue this segment for a retry.
                controller.queueMutex.withLock {
                    // Every network failure queues its segment, once.
                    controller.queuedWhileOffline = true

                    if (!controller.pendingRequests.contains(segment)) {
                        controller.pendingRequests.add(segment)
                    }
                }
                if (controller.config.playAssureLoggingEnabled) {
                    Logger.v("Reading-ahead processing encountered network error on stream: $parent")
                }
            }
        }
    }

    /**
     * Bitrate progress is reported only for a complete BitrateManifest parent; everything else
     * here is logging behind playAssureLoggingEnabled.
     */
    private suspend fun reportCompletion(parent: ParentStreamItem, successCount: Int, total: Int) {
        if (parent.isComplete) {
            if (controller.config.playAssureLoggingEnabled) {
                val timeTaken = System.currentTimeMillis() - controller.firstRequestTime
                val timeTakenInSeconds = TimeUnit.MILLISECONDS.toSeconds(timeTaken)
                Logger.v("Reading-ahead processing completed fully in ($timeTakenInSeconds) seconds for stream: $parent")
            }

            if (parent is BitrateManifest) {
                controller.config.bitrateProgress(parent)
            }
        } else {
            if (controller.config.playAssureLoggingEnabled) {
                Logger.v("Reading-ahead processing completed partially, ($successCount/${total}) segments for stream: $parent")
            }
        }
    }
}
