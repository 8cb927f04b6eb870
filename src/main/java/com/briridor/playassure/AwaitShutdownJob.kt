package com.briridor.playassure

import kotlinx.coroutines.Job

/**
 * Await the supplied job. This method should not time-out.
 */
internal suspend fun awaitShutdownJob(shutdownJob: Job) {
    // Suspends without limit until the job completes, normally or by cancellation.
    shutdownJob.join()
}
