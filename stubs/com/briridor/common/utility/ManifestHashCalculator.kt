// Stand-in for the maker's manifest hash (com.briridor.common.utility), which is not available here:
// a SHA-256 over the segment URLs and the stream level, in hex.
package com.briridor.common.utility

import com.briridor.common.manifeststream.SegmentInfoBase
import java.security.MessageDigest

class ManifestHashCalculator {
    fun calculateHashForSegments(segments: List<SegmentInfoBase>, level: Int): String {
        val digest = MessageDigest.getInstance("SHA-256")
        segments.forEach { digest.update((it.segmentUrl + "\n").toByteArray()) }
        digest.update(level.toString().toByteArray())
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
