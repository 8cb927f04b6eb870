package com.briridor.playassure

import com.briridor.common.data.events.data.PlayStatsEventData
import com.briridor.common.repository.interfaces.IEventRepository
import com.briridor.common.utility.Logger

import app.disk.DiskCache

import java.io.File

import kotlin.io.deleteRecursively

internal fun PlayAssureManager.finalizeShutdown() {
    // If the player did not send its final stats in time, log a PlayAssure event with only the data known at this level.
    // Poll until finalized, for at most three seconds.
    val maxWaitMillis = 3000L
    // Blocks the calling thread. At most twelve 250 ms sleeps, about three seconds, before giving
    // up.
    val intervalMillis = 250L
    var timelapse = 0L
    while (!finalized && timelapse < maxWaitMillis) {
        Thread.sleep(intervalMillis)
        timelapse += intervalMillis
    }

    PlayStatsEventData.unregisterReporter(getStreamingUrl())
    // The fallback event is written only if the manager was initialized and the player never
    // finalized. With no eventRepository, nothing is written.
    if (!finalized && initialized) {
        Logger.e("Final notification for play_stream_stats not received from the player. Attempting to log PlayAssure event metrics only.")
        eventRepository?.createPlayStatsEvent(PlayStatsEventData(reportEvent(false)))
    }

    val dir = cacheManager.sessionId
    val root = DiskCache.cacheRoot
    if (root != null) {
        // The instance id may already be a path under the root; otherwise it is joined to the
        // root.
        val fullPath = if (dir.startsWith(root)) dir else root + "/" + dir

        val dirCacheInstance = File(fullPath)
        // A missing directory, a plain file and a failed delete all log the same message.
        if (!dirCacheInstance.exists() || !dirCacheInstance.isDirectory || !dirCacheInstance.deleteRecursively()) {
            Logger.v("Error removing cache files from $root/$dir")
        }
    }
}
