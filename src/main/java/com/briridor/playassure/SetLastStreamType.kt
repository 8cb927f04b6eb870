package com.briridor.playassure

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.manifest.StreamSegment as SegmentStreamItem
import app.manifest.StreamItem

/**
 * Only SegmentStreamItem values reach bitrateChannel. Other items throw before any coroutine
 * starts. The returned Job ends once send completes, which may suspend.
 */
private fun PlayAssureManager.launchBitrateSend(scope: CoroutineScope, streamItem: StreamItem) : Job {
    return when (streamItem) {
        is SegmentStreamItem -> {
            scope.launch { bitrateChannel.send(streamItem) }
        }
        else -> throw IllegalArgumentException("A SegmentStreamItem is required.")
    }
}
