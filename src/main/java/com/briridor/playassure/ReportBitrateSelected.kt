package com.briridor.playassure

import com.briridor.common.utility.Logger
import app.manifest.BitrateStream

internal suspend fun PlayAssureConfigImpl.bitrateSelected(videoStream:BitrateStream) = streamManagementChannel.send {
    Logger.v("Reporting bitrate for stream selected. Bitrate: ${videoStream.bandwidth}")
    val list = findCurrentActiveBitrates()
    // true here, while the progress reports pass false.
    report(list, true)
}
