/*
 * After shutdown, waits briefly for the player's final notification and unregisters the stats
 * reporter for the streaming URL. If the session was initialized but the notification never came,
 * it logs the event metrics itself, then deletes the session cache directory.
 */
package com.briridor.playassure

import app.storage.CacheStorage
import com.briridor.common.data.events.data.PlayStatsEventData
import com.briridor.common.utility.Logger
import java.io.File
import kotlin.io.deleteRecursively

private fun PlayAssureManager.cleanupAfterShutdown() {
    // Wait up to 3 seconds for the player's final notification
    var remainingMillis = 3_000L
    // Polls in 250 ms steps, so there are at most 12 sleeps (3 s) before it gives up.
    while (!finalized && remainingMillis > 0L) {
        Thread.sleep(250)
        remainingMillis -= 250
    }
    PlayStatsEventData.unregisterReporter(getStreamingUrl())

    if (!finalized && initialized) {
        Logger.e("Final notification for play_stream_stats not received from the player. Attempting to log PlayAssure event metrics only.")
        eventRepository?.createPlayStatsEvent(PlayStatsEventData(reportEvent(false)))
    }

    val cachePath = cacheManager.sessionId
    val appRoot = CacheStorage.rootPath
    if (appRoot != null) {
        // A session id already under the root is used as is; for example, root /r and id s1 give
        // /r/s1.
        val fullPath = if (cachePath.startsWith(appRoot)) cachePath else "$appRoot/$cachePath"
        val f = File(fullPath)
        if (!(f.exists() && f.isDirectory && f.deleteRecursively())) {
            val errorMessage = MessageBuilder.start("Error removing cache files from ")
                    .append(appRoot).append('/').append(cachePath)
            Logger.v(errorMessage.toString())
        }
    }
}
