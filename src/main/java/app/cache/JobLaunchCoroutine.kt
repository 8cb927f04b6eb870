/*
 * Decides whether a cache job's read-ahead processing may start, and starts it as a coroutine if
 * it may. JobLaunchCoroutine.run applies a chain of checks against the CacheManager's closed flag,
 * its config and the segment's parent stream item. When every check passes, it launches a
 * coroutine on readAheadDispatcher and stores the resulting Job in job.job. That coroutine runs
 * JobRunCoroutine, which hands its scope to CacheProcessingJob.run.
 */
package app.cache

import app.manifest.ProgressStreamItem
import app.manifest.StreamSegment
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the checks that decide whether read-ahead processing is launched for a job and, if they
 * all pass, launches it on the read-ahead dispatcher.
 */
internal class JobLaunchCoroutine(private val cacheControl: CacheManager,
                                  private val job: CacheJobState,
                                  private val streamItem: StreamSegment
): Runnable {
    override fun run() {
        // Each failing check logs its reason and returns early, leaving job.job unassigned.
        if (cacheControl.closed) {
            Logger.v("CacheProcessingControl: Job for ${job.name} not launched. Shutting down.")
            return
        }
        if (cacheControl.config.networkUnacceptable) {
            Logger.v("CacheProcessingControl: Job for ${job.name} not launched. Network unacceptable.")
            return
        }
        // A lookahead count of zero or below disables read-ahead entirely.
        if (cacheControl.config.lookAheadSegmentCount <= 0) {
            Logger.v("CacheProcessingControl: Job for ${job.name} not launched. Lookahead segment count is <= 0.")
            return
        }
        if (!cacheControl.config.continueReadAheadProcessing(cacheControl.cachePool)) {
            Logger.v("CacheProcessingControl: Job for ${job.name} not launched. Read-ahead processing is not continuing.")
            return
        }
        // If the parent is missing or is not a ProgressStreamItem, the let block is skipped, so no
        // job is launched and nothing is logged.
        val parent = cacheControl.config.findItemForUuid(streamItem.parent.uuid) as? ProgressStreamItem
        parent?.let {
            if (!parent.isContinuing()) {
                Logger.v("CacheProcessingControl: Job for ${job.name} not launched. Parent stream processing status is ${synchronized(parent) { parent.processingStatus }}.")
                return
            }
            val index = streamItem.index
            // Index 0 and closed-caption segments bypass this check; with minimumStartingIndex 3,
            // indexes 1 and 2 are skipped while index 3 passes.
            if (index > 0 && index < cacheControl.config.minimumStartingIndex && streamItem.manifestType != ManifestType.ManifestTypeCC) {
                Logger.v("CacheProcessingControl: Job for ${job.name} not launched. Have not seen enough segments yet.")
                return
            }
            // Re-checks the read-ahead condition immediately before launching, after the parent
            // and index checks.
            if (!cacheControl.config.continueReadAheadProcessing(cacheControl.cachePool)) {
                Logger.v("CacheProcessingControl: Job for ${job.name} not launched. Read-ahead processing is not continuing.")
                return
            }
            // A new CoroutineScope is created for each launch, so the coroutine is not a child of
            // any enclosing scope.
            job.job = CoroutineScope(cacheControl.readAheadDispatcher).launch {
                JobRunCoroutine(cacheControl, job, streamItem).run()
            }
        }

    }

    /**
     * Logs the launch of a job and runs its processing on the read-ahead dispatcher.
     */
    private class JobRunCoroutine(private val cacheControl: CacheManager,
                                  private val job: CacheJobState,
                                  private val streamItem: StreamSegment
    ) {
        suspend fun run() {
            Logger.v("CacheProcessingControl: Launching job for ${job.name}")
            // The scope of this block is passed to CacheProcessingJob.run.
            withContext(cacheControl.readAheadDispatcher) {
                CacheProcessingJob(cacheControl, job, streamItem).run(this)
            }
        }
    }
}
