package app.cache

import com.briridor.common.utility.Logger
import kotlinx.coroutines.Job
import app.manifest.StreamSegment

data class CacheJobState(
    val name: String,
    var startingIndex: Int = 0,
    var currentIndex: Int = 0,
    var highestRequestIndex: Int = 0,
    var job: Job? = null){

    /**
     * Does nothing if there is no job or it is no longer active. A cancelled job stops being
     * active, so repeat calls do not log again.
     */
    fun cancel(cancellationReason: CancellationReason) {
        job?.let {
            if (it.isActive) {
                it.cancel()
                Logger.v("CacheProcessingControl: Cancelling $name - ${
                    when (cancellationReason) {
                        CancellationReason.ACTIVE_REQUESTS -> "Active Requests"
                        CancellationReason.NEW_BITRATE -> "New Bitrate"
                        CancellationReason.INDEX_GAP -> "Index Gap"
                        CancellationReason.PROCESSING_COMPLETE -> "Processing Complete"
                        CancellationReason.SHUTTING_DOWN -> "Shutting Down"
                    }}")
            }
        }
    }

    enum class CancellationReason {
        ACTIVE_REQUESTS, NEW_BITRATE, INDEX_GAP, PROCESSING_COMPLETE, SHUTTING_DOWN
    }

    /**
     * If processing has started and the stream item's index is more than the offset threshold
     * past currentIndex, restart from the stream item's index and move currentIndex there too.
     * @return true if the startingIndex was changed
     */
    fun advanceStartingIndex(streamItem: StreamSegment): Boolean {
        val offsetThreshold = 10  // Segments the stream item may be ahead of currentIndex before restarting
        var changed = false
        if (startingIndex != 0 || currentIndex != 0) {
            // Only applies once processing has started. Example: with currentIndex 5 the limit is
            // 15, so index 16 restarts and index 15 does not.
            if (streamItem.index > currentIndex + offsetThreshold) {
                startingIndex = streamItem.index
                // After a restart, counting begins again from the new startingIndex.
                currentIndex = startingIndex
                changed = true
            }
        }
        return changed
    }

    override fun toString(): String =
        "CacheProcessingControl(name=$name, startingIndex=$startingIndex, currentIndex=$currentIndex, highestRequestIndex=$highestRequestIndex, job=$job)"
}
