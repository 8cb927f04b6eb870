package com.briridor.playassure

import app.manifest.StreamItem
import app.manifest.StreamSegment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/*
 * Launches the segment update for the given stream item in this scope.
 * Only segment stream items are accepted.
 */
fun CoroutineScope.launchSetLastStreamType(streamItem: StreamItem, manager: PlayAssureManager) : Job {
    // The type check runs before launch, so a wrong item throws on the caller's thread and starts
    // no coroutine.
    return if (streamItem is StreamSegment)
        launch { manager.sendStreamItem(streamItem) }
    else
        throw IllegalArgumentException("A SegmentStreamItem is required.")
}
