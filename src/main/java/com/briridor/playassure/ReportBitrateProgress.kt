package com.briridor.playassure

import app.manifest.BitrateStream

/**
 * Reports the active bitrates as progress.
 */
internal suspend fun PlayAssureConfigImpl.bitrateProgress(videoStream:BitrateStream) = streamManagementChannel.send {
    val list = findCurrentActiveBitrates()
    report(list, false)
}
