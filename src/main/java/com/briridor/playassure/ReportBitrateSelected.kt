package com.briridor.playassure

import com.briridor.common.utility.Logger
import manifest.BitrateManifest

internal suspend fun PlayAssureConfigImpl.bitrateSelected(videoStream:BitrateManifest) = streamManagementChannel.send {
    // Each stream is added once, with equals deciding duplicates.
    if (!videoStreams.contains(videoStream)) {
        videoStreams.add(videoStream)
    }
    Logger.v("Reporting bitrate for stream selected. Bitrate: ${videoStream.bitrate}  segment: ${videoStream.segment}")
    lastRequestedVideoStream = videoStream
    val list = findCurrentActiveBitrates()
    if (list.size == 0)
        list.add(videoStream)
    // true here, while the progress reports pass false.
    report(list, true)
}
