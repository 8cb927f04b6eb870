package com.briridor.playassure

import app.manifest.StreamItem

/**
 * Sends the stream item to the bitrate channel
 */
internal suspend fun PlayAssureManager.sendStreamItem(streamItem: StreamItem)
{
    // Suspends until the channel accepts the item, applying backpressure to callers.
    bitrateChannel.send(streamItem)
}
