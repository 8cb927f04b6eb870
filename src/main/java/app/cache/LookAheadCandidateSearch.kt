package app.cache

import com.briridor.common.utility.Logger
import kotlinx.coroutines.CoroutineScope
import app.manifest.BitrateStream
import app.manifest.PlayAssureResolver
import app.manifest.CachedSegmentInfo
import app.manifest.ProgressStreamItem
import app.manifest.StreamSegment
import kotlin.math.min

/**
 * Collects segments of one parent stream that still need caching, starting at startIndex, and
 * counts segments that already count as cached.
 */
internal class LookAheadCandidateSearch(
    private val scope: CoroutineScope,
    private val stream: ProgressStreamItem,
    private val startIndex: Int,
    private val maxCount: Int,
    private val controller: CacheManager,
) {

    /**
     * Returns the candidates and cachedCount. For variant streams the list can hold more than
     * maxCount entries, because initialization sections are added without checking the limit.
     */
    suspend fun search(): Pair<List<CachedSegmentInfo>, Int> {
        val candidates = ArrayList<CachedSegmentInfo>()
        val isVariant = stream is BitrateStream
        var cachedCount = 0

        // For variant streams, every media initialization section without a stream item
        // is added to the candidate set.
        if(isVariant) {
            stream.extras.entries.forEach { section ->
                val segment = section.value
                if(segment.parent == null) {
                    candidates.add(segment)
                    Logger.v("Adding media initialization section ${segment.segmentUrl}, ${segment.localFileHint} for lookahead cache.")
                }
            }
        }

        // Search ahead, from starting index, for items that are not cached yet.
        for (index in startIndex until stream.segments.size) {
            val segmentInfo = stream.segments[index]
            if (segmentInfo.parent == null) {
                if (isVariant && PlayAssureResolver.CacheHitChecker.hasCachedSegment(
                        index + 1,
                        stream.alternateUrl,
                        (stream as BitrateStream).bandwidth,
                        controller.config.lookAheadBackupVideoLevel,
                        controller.config,
                        controller.sessionId
                    )
                ) {
                    // We found an uncached segment for which a backup exists.
                    // Count this as a cached segment for the purposes of look-ahead count.
                    cachedCount++
                } else {
                    // Variant streams keep scanning after the limit is reached, so cachedCount
                    // covers every remaining segment. Non-variant streams return early, so their
                    // cachedCount only covers segments scanned so far.
                    if (isVariant) {
                        if (candidates.size < maxCount) {
                            candidates.add(segmentInfo)
                        }
                    } else {
                        // Non-variant streams stop searching once the limit is reached.
                        if (candidates.size < maxCount) {
                            candidates.add(segmentInfo)
                            if (candidates.size == maxCount) {
                                return Pair(candidates, cachedCount)
                            }
                        }
                    }
                }
            } else if (isVariant) {
                // The cast throws if a variant segment's stream item is not a StreamSegment.
                val segment = segmentInfo.parent as StreamSegment
                val sameBitrate = segment.startOffset == (stream as BitrateStream).bandwidth
                if(!sameBitrate) {
                    cachedCount++
                }
            }
        }

        // Search behind the start index if slots remain and look-behind is enabled,
        // and always for variant streams.
        if (candidates.size < maxCount && controller.config.lookAheadBehindPlayer || isVariant) {
            // && binds before ||, so variant streams always run this pass. The clamp lets a start
            // index past the end still scan the whole list: with 10 segments and startIndex 12,
            // the forward loop is empty and this loop covers 0 to 9.
            val end = min(startIndex, stream.segments.size)
            for (index in 0 until end) {
                val segmentInfo = stream.segments[index]
                if (segmentInfo.parent == null) {
                    if (isVariant && PlayAssureResolver.CacheHitChecker.hasCachedSegment(
                            index + 1,
                            stream.alternateUrl,
                            (stream as BitrateStream).bandwidth,
                            controller.config.lookAheadBackupVideoLevel,
                            controller.config,
                            controller.sessionId
                        )
                    ) {
                        // We found an uncached segment for which a backup exists.
                        // Count this as a cached segment for the purposes of look-ahead count.
                        cachedCount++
                    } else {
                        if (isVariant) { // Variant candidates behind the start are only added when look-behind is enabled
                            if (candidates.size < maxCount && controller.config.lookAheadBehindPlayer) {
                                candidates.add(segmentInfo)
                            }
                        } else {
                            if (candidates.size < maxCount) {
                                candidates.add(segmentInfo)
                                if (candidates.size == maxCount) {
                                    return Pair(candidates, cachedCount)
                                }
                            }
                        }
                    }
                } else if (isVariant) {
                    val segment = segmentInfo.parent as StreamSegment
                    val sameBitrate = segment.startOffset == (stream as BitrateStream).bandwidth
                    if(!sameBitrate) {
                        cachedCount++
                    }
                }
            }
        }

        return Pair(candidates, cachedCount)
    }
}
