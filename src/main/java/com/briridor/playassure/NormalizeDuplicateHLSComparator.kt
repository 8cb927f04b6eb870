/*
 * Ranks BitrateManifest values by rootBitrate, smallest first, wherever a Comparator is accepted.
 */
package com.briridor.playassure

import manifest.BitrateManifest
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class NormalizeDuplicateHLSComparator : Comparator<BitrateManifest>{
    override fun compare(first: BitrateManifest, second: BitrateManifest): Int {
        // Ties give zero; with compareValues, a null rootBitrate ranks lowest.
        return compareValues(first.rootBitrate, second.rootBitrate)
    }
}
