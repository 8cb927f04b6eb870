/*
 * Sends a task through streamManagementChannel that reports the currently active bitrates.
 */
package com.briridor.playassure

internal suspend fun PlayAssureConfigImpl.otherProgress() = streamManagementChannel.send {
    val list = findCurrentActiveBitrates()
    report(list, false)
}
