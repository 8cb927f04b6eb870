/*
 * Sets the holder to the A/B playback percentage, taking a parsable registry override first and
 * the server setting otherwise.
 */
package com.briridor.playassure

import android.content.Context
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.Logger
import kotlin.jvm.internal.Ref

private fun readAbPlaybackPercentage(context: Context, ret: Ref.DoubleRef) {
    val overrideString = ISettingsRepository.getInstance(context).getRegistryValue("a_b_playback_percentage_override") ?: ""
    // An empty override or "-1" means no override.
    if (!overrideString.isNullOrEmpty() && overrideString != "-1") {
        try {
            ret.element = overrideString.toDouble()
        } catch (e: NumberFormatException) {
            Logger.d ("Failed to parse A/B Playback Percentage ($overrideString): ${e.message}")
            // Unparsable override text is logged and ignored.
            ret.element = ISettingsRepository.getInstance(context).getServerSettings().abPlaybackPercentage
        }
    } else {
        ret.element = ISettingsRepository.getInstance(context).getServerSettings().abPlaybackPercentage
    }
}
