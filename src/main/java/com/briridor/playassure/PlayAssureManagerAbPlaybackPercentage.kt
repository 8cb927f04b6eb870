/*
 * Finds the A/B playback percentage for the manager. A registry override is used when it is
 * present and parses as a number. Otherwise the server setting is used.
 */
package com.briridor.playassure

import android.content.Context
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.Logger

/**
 * Returns the AbPlaybackPercentage either from the Registry or from the Settings.
 *
 * @param context is required .
 *
 */
internal suspend fun PlayAssureManager.Companion.abPlaybackPercentage(context: Context) : Double
{
    var ret = 0.0
    var registryValue = ISettingsRepository.getInstance(context).getRegistryValue(
        "a_b_playback_percentage_override") ?: ""
    // A missing override (null becomes "") or "-1" means there is no override. For example, "25.5"
    // returns 25.5, while "abc" is logged and the server value is used instead.
    if(!(registryValue.isEmpty() || registryValue == "-1"))
    {
        try
        {
            ret = registryValue.toDouble()
        }
        catch(e: NumberFormatException)
        {
            Logger.Forest.d("Failed to parse A/B Playback Percentage ($registryValue): ${e.message}")
            ret = ISettingsRepository.getInstance(context).serverSettings.aBPlaybackPercentage
        }
    }
    else
        ret = ISettingsRepository.getInstance(context).serverSettings.aBPlaybackPercentage
    return ret
}
