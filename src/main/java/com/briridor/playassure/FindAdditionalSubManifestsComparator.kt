/*
 * Orders BitrateManifest values by rootBitrate, lowest first, for sorting lists of manifests.
 */
package com.briridor.playassure

import manifest.BitrateManifest
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class FindAdditionalSubManifestsComparator : Comparator<BitrateManifest>{
    override fun compare(first: BitrateManifest, second: BitrateManifest): Int {
        // Returns zero for equal rootBitrate values; compareValues places a null before any
        // non-null value.
        return compareValues(first.rootBitrate, second.rootBitrate)
    }
}
