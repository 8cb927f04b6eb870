/*
 * Decides whether the read-ahead caching job for one segment may start, and starts it when it may.
 * launchJob checks, in order, the shared StreamCacheManager's shutdown flag, network state,
 * lookahead count and read-ahead continuation, then the parent stream's state and the segment's
 * position. A coroutine is launched on the manager's read-ahead dispatcher only after every check
 * passes. Its Job is stored in the CacheJobState, so that state's cancel can stop it later.
 */
package app.cache

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import manifest.ParentStreamItem
import manifest.SegmentStreamItem

internal class CacheJobLauncher(
    private val control: StreamCacheManager,
    private val jobState: CacheJobState,
    private val streamItem: SegmentStreamItem) {

    suspend fun launchJob() {
        if (control.closed) {
            Logger.v("CacheProcessingControl: Job for ${jobState.name} not launched. Shutting down.")
            return
        }
        if (control.config.networkUnacceptable) {
            Logger.v("CacheProcessingControl: Job for ${jobState.name} not launched. Network unacceptable.")
            return
        }
        if (control.config.lookAheadSegmentCount <= 0) {
            Logger.v("CacheProcessingControl: Job for ${jobState.name} not launched. Lookahead segment count is <= 0.")
            return
        }
        if (!control.config.continueReadAheadProcessing(control.cacheControl)) {
            Logger.v("CacheProcessingControl: Job for ${jobState.name} not launched. Read-ahead processing is not continuing.")
            return
        }
        (control.config.findItemForUuid(streamItem.parent.id) as? ParentStreamItem)?.let { parent ->
            if (!parent.isContinuing()) {
                Logger.v("CacheProcessingControl: Job for ${jobState.name} not launched. Parent stream processing status is ${parent.getProcessingStatus()}.")
                // This return leaves launchJob itself because let is inline. If the uuid lookup
                // finds no ParentStreamItem, the whole block is skipped and nothing is launched or
                // logged.
                return
            }
            // Once the index is > 0, wait until it has reached the minimum starting index before
            // launching; closed caption streams are not held back.
            if (streamItem.index > 0
                && streamItem.index < control.config.minimumStartingIndex) {
                // Example: with minimumStartingIndex 5, a non-caption segment at index 3 stops
                // here, while a segment at index 0 or 5 goes on.
                if (streamItem.manifestType != ManifestType.ManifestTypeCC) {
                    Logger.v("CacheProcessingControl: Job for ${jobState.name} not launched. Have not seen enough segments yet.")
                    return
                }
            }

            if (!control.config.continueReadAheadProcessing(control.cacheControl)) {
                Logger.v("CacheProcessingControl: Job for ${jobState.name} not launched. Read-ahead processing is not continuing.")
                return
            }
            // The Job is kept in jobState so CacheJobState.cancel can stop it. The scope is
            // created fresh, so the job is not a child of the caller's coroutine.
            jobState.job = CoroutineScope(control.readAheadDispatcher).launch {
                Logger.v("CacheProcessingControl: Launching job for ${jobState.name}")
                // The body is the CacheProcessingControl built from this job state, manager and
                // segment, passed as the withContext block on the same dispatcher.
                withContext(control.readAheadDispatcher,
                    CacheProcessingControl(jobState, control, streamItem)
                )
            }
        }
    }
}
