package com.briridor.playassure

import manifest.BitrateManifest

/**
 * When no bitrate is active, reports the given stream so the list is never empty.
 */
internal suspend fun PlayAssureConfigImpl.bitrateProgress(videoStream:BitrateManifest) = streamManagementChannel.send {
    val list = findCurrentActiveBitrates()
    if (list.size == 0)
        list.add(videoStream)
    report(list, false)
}
