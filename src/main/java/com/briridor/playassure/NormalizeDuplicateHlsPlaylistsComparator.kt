/*
 * Orders bitrate streams by ascending effective bandwidth, the same ordering the DASH comparator
 * applies.
 */
package com.briridor.playassure

import app.manifest.BitrateStream

internal class NormalizeDuplicateHlsPlaylistsComparator : Comparator<BitrateStream> {
    override fun compare(stream1: BitrateStream, stream2: BitrateStream) : Int {
        return compareValues(stream1.effectiveBandwidth, stream2.effectiveBandwidth)
    }
}
