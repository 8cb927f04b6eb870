package manifest

import app.storage.CacheStorage
import com.briridor.common.internal.exceptions.ParseException
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Validates sub-manifests: checks segment counts match across qualities and validates representations.
 *
 * Headroom: the configured headroom (in MB) is reserved on disk. The space needed is estimated
 * from stream info and compared to the available space; a warning is logged when the estimate
 * would cut into the headroom.
 */
internal suspend fun ManifestResolver.validateSubManifests(scope: CoroutineScope): Job {
    // Validation of sub manifests
    val subStreams: List<SubManifestProxy> = config.findAdditionalSubManifestsToParse()

    val validationStart = System.currentTimeMillis()
    var minCacheDataRequired: Long = 0

    // Check number of segments is the same for all streams
    var countSegments = 0

    for (sub in subStreams) {
        if (!scope.coroutineContext.isActive)
            break

        if (config.isHls() && sub !is InlinePlaylistParser) {
            // For HLS, each quality must have a playlist that can be resolved
            if (!markStreamCached(sub)) {
                // The message is stored before throwing so its observers see the same text as the
                // exception.
                subManifestUrl.value = "Sub-manifest could not be processed. Error finding " + sub.sourceUrl
                throw ParseException(subManifestUrl.value)
            }
        }
        // The first stream with segments sets the reference count, and streams with zero segments
        // ahead of it are not compared.
        if (countSegments == 0) {
            countSegments = sub.subItems.size
        } else if (countSegments != sub.subItems.size) {
            subManifestUrl.value = "Sub-manifests contain different segment counts"
            throw ParseException(subManifestUrl.value)
        }
        // SegmentBase is not supported
        if (!config.isHls() && sub is BitrateStream && sub.mediaTemplate.javaClass == TimelineStreamItem::class.java) {
            subManifestUrl.value = "SegmentBase manifests are not supported"
            throw ParseException(subManifestUrl.value)
        }
    }

    // Estimate minimum cache space required (logged in binary MB)
    val bytesPerMb = 1_048_576.0
    if (subStreams.isNotEmpty()) {
        if (config.isHls()) {
            // Example: index 6 and 100 segments give 600, and at rootBitrate 2,000,000 that is
            // 2,000,000 × 600 × 0.42 / 8 = 63,000,000 bytes, logged as 60 Mb.
            val index: Long = (subStreams.first().index * subStreams.first().subItems.size).toLong()
            minCacheDataRequired = (subStreams.first().rootBitrate * index * 0.42 / 8).toLong()
            Logger.v("Headroom calculation for minimum disk usage: ${(minCacheDataRequired / bytesPerMb).toLong()} Mb")
            if (subStreams.size > 1) {
                val maxBytes: Long = (subStreams.last().rootBitrate * index * 0.42 / 8).toLong()
                Logger.v("Headroom calculation for maximum disk space: ${(maxBytes / bytesPerMb).toLong()} Mb")
            }
        } else {
            // For DASH the estimate is duration times bitrate, plus the first audio stream
            var additionalAudioSize = 0L
            if (config.audioStreams.isNotEmpty()) {
                // A missing bandwidth attribute counts as no audio, and a non-numeric one makes
                // toLong throw.
                val bitrate = config.audioStreams.first().attributes["bandwidth"]?.toLong() ?: 0L
                additionalAudioSize = (config.mpdDuration / 1000.0 * bitrate / 8).toLong()
            }

            // mpdDuration is divided by 1000 and bitrate by 8, so 600,000 ms at 3,000,000 plus
            // 9,600,000 audio bytes gives 234,600,000 bytes, logged as 223 Mb.
            minCacheDataRequired = (config.mpdDuration / 1000.0 * subStreams.first().rootBitrate / 8).toLong() + additionalAudioSize
            Logger.v("Headroom calculation for minimum disk usage: ${(minCacheDataRequired / bytesPerMb).toLong()} Mb")
            if (subStreams.size > 1) {
                val maxBytes: Long = (config.mpdDuration / 1000.0 * subStreams.last().rootBitrate / 8).toLong() + additionalAudioSize
                Logger.v("Headroom calculation for maximum disk space: ${(maxBytes / bytesPerMb).toLong()} Mb")
            }
        }
    }

    // If no estimate could be calculated, fall back to 1 GB.
    val defaultEstimate = minCacheDataRequired == 0L
    // This is reached with no sub-streams, or when bitrate, index or duration make the estimate
    // round to zero.
    if (defaultEstimate) {
        minCacheDataRequired = 1024L * 1024 * 1024
        Logger.v("Headroom calculation using default estimate of 1024 Mb")
    }

    val availableData: Long = CacheStorage.availableBytes(true)
    Logger.v("Headroom calculation for available disk space: ${(availableData / bytesPerMb).toLong()} Mb")
    // Warn when the estimate would cut into the configured headroom
    val headroomBytes: Long = config.headroom * 1024L * 1024L
    // This only warns and validation still succeeds. With headroom 500, 524,288,000 bytes plus the
    // estimate are compared to the available space.
    if (headroomBytes + minCacheDataRequired > availableData) {
        if (defaultEstimate) {
            Logger.w(
                "Available disk space is ${(availableData / bytesPerMb).toLong()} Mb. PlayAssure playback using " +
                    "the default estimate of 1024 Mb would exceed headroom of ${config.headroom} Mb. " +
                    "Some segments will likely be passed through and not written to disk."
            )
        } else {
            Logger.w(
                "Available disk space is ${(availableData / bytesPerMb).toLong()} Mb.PlayAssure playback using " +
                    "an estimate of ${(minCacheDataRequired / bytesPerMb).toLong()} Mb would exceed headroom of ${config.headroom} Mb. " +
                    "Some segments will likely be passed through and not written to disk."
            )
        }
    }

    val parseDuration = System.currentTimeMillis() - validationStart
    val timeToReturn = parseDuration.coerceAtMost(500L)
    // Success is published before the manifest hash is computed; the hash runs on the IO
    // dispatcher.
    mediaStatus.value = ParsingStatus.Success
    return scope.launch(Dispatchers.IO) { computeManifestHash() }
}
