package com.briridor.playassure

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.manifest.StreamSegment
import app.manifest.StreamItem

/**
 * Only StreamSegment values reach bitrateChannel. Other items throw before any coroutine
 * starts. The returned Job ends once send completes, which may suspend.
 */
private fun PlayAssureManager.launchBitrateSend(scope: CoroutineScope, streamItem: StreamItem) : Job {
    return when (streamItem) {
        is StreamSegment -> {
            scope.launch { bitrateChannel.send(streamItem) }
        }
        else -> throw IllegalArgumentException("A SegmentStreamItem is required.")
    }
}
