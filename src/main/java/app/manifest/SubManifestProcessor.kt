/*
 * Validates a resolver's sub-manifests, estimates their disk usage and then starts a manifest hash
 * update. process walks the streams from the parent's config and checks HLS caching, equal segment
 * counts and DASH item types; on failure it writes the message to parent.subManifestError and
 * throws ParseException. It then derives byte estimates from bandwidth and compares the minimum
 * plus the configured headroom with free disk space, only logging a warning when space is short.
 * Finally it sets parent.subManifestParsingStatus to Success and returns a Job that runs
 * updateManifestHash on the IO dispatcher.
 */
package app.manifest

import app.disk.DiskCache
import com.briridor.common.internal.exceptions.ParseException
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Inspects the sub-manifests for their bitrates and available headroom
 */
internal class SubManifestProcessor(private val parent: PlayAssureResolver) {

    /**
     * Validates the sub-manifests, estimates their disk usage against the available headroom
     * and launches the manifest hash update on the IO dispatcher.
     */
    internal suspend fun CoroutineScope.process(): Job {
        val allStreams = parent.config.findAdditionalSubManifestsToParse()
        var minimumEstimate = 0L
        var maximumEstimate = 0L
        // 1024 * 1024 * 1024 bytes, used as the minimum estimate when no estimate can be computed.
        val defaultSize = 1073741824L
        var sizeOfAudio = 0L

        val start = System.currentTimeMillis()
        var segmentCount = 0
        for (it in allStreams) {
            // Cancellation ends the loop without an exception, so the estimates and the Success
            // status still follow.
            if (!this.coroutineContext.isActive) {
                break
            }
            // In HLS, every stream except a FallbackBitrateStream must be cached by the resolver, or
            // processing stops with a ParseException.
            if (parent.config.isHls && it !is FallbackBitrateStream && !parent.markStreamCached(it)) {
                parent.subManifestError.value = "Sub-manifest could not be processed. Error finding ${it.label}"
                throw ParseException(parent.subManifestError.value)
            }
            // All sub-manifests must have the same segment count
            if (segmentCount == 0) {
                segmentCount = it.segments.size
            } else if (segmentCount != it.segments.size) {
                parent.subManifestError.value = "Sub-manifests contain different segment counts"
                throw ParseException(parent.subManifestError.value)
            }

            if (!parent.config.isHls && it is StreamItemBitrate) {
                // This is an exact class match, so subclasses of DashStreamItem are not rejected.
                if (it.streamItem.javaClass == DashStreamItem::class.java) {
                    parent.subManifestError.value = "SegmentBase manifests are not supported"
                    throw ParseException(parent.subManifestError.value)
                }
            }
        }
        if (allStreams.isNotEmpty()) {
            if (parent.config.isHls) {
                // Both HLS estimates use the segment count and level of the first stream
                val segmentTotal = (allStreams.first().segments.size * allStreams.first().level).toLong()
                // For example, 10 segments at level 2 give 20, and 4,000,000 * 20 * 0.42 / 8 =
                // 4,200,000 bytes, logged as 4 Mb. The maximum uses the last stream's bandwidth
                // with the same total and stays 0 when there is only one stream.
                minimumEstimate =  (allStreams.first().effectiveBandwidth * segmentTotal * 0.42 / 8.0).toLong()
                Logger.Forest.v("Headroom calculation for minimum disk usage: ${(minimumEstimate /1048576.0).toLong()} Mb")
                if (allStreams.size > 1) {
                     maximumEstimate =  (allStreams.last().effectiveBandwidth * segmentTotal * 0.42 / 8.0).toLong()
                    Logger.Forest.v("Headroom calculation for maximum disk space: ${(maximumEstimate /1048576.0).toLong()} Mb")
                }
            } else {
                if (parent.config.audioStreams.isNotEmpty()) {
                    // mpdDuration is divided by 1000 and multiplied by the first audio stream's
                    // "bandwidth" header, or by 0 if that header is missing. For example, 60000
                    // and 128000 give 60 * 128000 / 8 = 960,000 bytes, which is added to both
                    // estimates.
                    sizeOfAudio = (parent.config.mpdDuration / 1000.0 * (parent.config.audioStreams.first().headers["bandwidth"]?.toLong() ?: 0L) / 8.0).toLong()
                }
                minimumEstimate =  ((parent.config.mpdDuration / 1000.0) * allStreams.first().effectiveBandwidth / 8.0).toLong() + sizeOfAudio
                Logger.Forest.v("Headroom calculation for minimum disk usage: ${(minimumEstimate /1048576.0).toLong()} Mb")
                if (allStreams.size > 1) {
                    maximumEstimate =  ((parent.config.mpdDuration / 1000.0) * allStreams.last().effectiveBandwidth / 8.0).toLong() + sizeOfAudio
                    Logger.Forest.v("Headroom calculation for maximum disk space: ${(maximumEstimate /1048576.0).toLong()} Mb")
                }
            }

        }
        var logDefault = false
        // This is reached with no streams or with zero bandwidth; the flag selects the wording of
        // the warning below.
        if (minimumEstimate == 0L) {
            logDefault = true
            Logger.Forest.v("Headroom calculation using default estimate of 1024 Mb")
            minimumEstimate = defaultSize
        }
        val collectedAvailableSpace =  DiskCache.CacheFileUtils.getAvailableSpace(true)
        val collectedDiskSpace = (collectedAvailableSpace / 1048576.0).toLong()
        Logger.Forest.v("Headroom calculation for available disk space: $collectedDiskSpace Mb")
        // Headroom is counted in Mb, so 500 plus a 4,200,000-byte estimate needs 528,488,000 bytes
        // free to avoid the warning.
        val headroomedSpace = parent.config.headroom * 1024L * 1024L + minimumEstimate
        if (headroomedSpace > collectedAvailableSpace) {
            if (logDefault) {
                Logger.Forest.w("Available disk space is ${collectedDiskSpace} Mb. " +
                        "PlayAssure playback using the default estimate of 1024 Mb would exceed headroom of ${parent.config.headroom} Mb" +
                        ". Some segments will likely be passed through and not written to disk.")
            } else {
                Logger.Forest.w("Available disk space is $collectedDiskSpace Mb." +
                        "PlayAssure playback using an estimate of ${(minimumEstimate/ 1048576.0).toLong()} Mb would exceed headroom of ${parent.config.headroom} Mb" +
                        ". Some segments will likely be passed through and not written to disk.")
            }

        }

        val end = System.currentTimeMillis()
        (end - start).coerceAtMost(500L)
        parent.subManifestParsingStatus.value = ParsingStatus.Success
        // The job is launched in the receiver scope, so cancelling that scope also cancels the
        // hash update.
        return launch(Dispatchers.IO) {
            parent.updateManifestHash()
        }
    }
}
