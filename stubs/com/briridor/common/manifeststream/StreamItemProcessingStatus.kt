// Stand-in for the maker's StreamItemProcessingStatus (com.briridor.common.manifeststream), which is not available here.
package com.briridor.common.manifeststream

enum class StreamItemProcessingStatus {
    Continuing, AllSegmentsDownloaded, AllSegmentsWithSomeAlternativeSegmentsDownloaded, SegmentLookaheadTerminated
}
