/*
 * Sorts BitrateManifest values in ascending rootBitrate order for use as a Comparator.
 */
package com.briridor.playassure

import manifest.BitrateManifest
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class NormalizeDuplicateDASHComparator : Comparator<BitrateManifest> {
    override fun compare(first: BitrateManifest, second: BitrateManifest): Int {
        // Equal bitrates compare as zero, so ties are left to the sorting algorithm.
        return compareValues(first.rootBitrate, second.rootBitrate)
    }
}
