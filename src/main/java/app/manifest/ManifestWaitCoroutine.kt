package app.manifest

import com.briridor.common.data.events.errorcategories.PlayAssureErrorCategory.PlayAssureErrorCode
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.utility.Logger
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Resolves the stream item requested by [manifestUrl].
 *
 * Waits for manifest and sub-manifest parsing to complete first. Returns null and
 * reports an error if parsing fails, times out, or no item matches the request.
 */
//-------------------------------------------------------------------------------------------------
internal suspend fun PlayAssureResolver.manifestWait(manifestUrl: String)
    :StreamItem?
{
    // =========================================================================
    // Section 1: Wait for manifest parsing completion
    // =========================================================================
    val manifestParseDeadline = config.maximumParsingWaitForCompletion.toDuration(DurationUnit.SECONDS)
    // The wait is skipped when parsing has already succeeded; otherwise it lasts up to
    // maximumParsingWaitForCompletion seconds.
    if (manifestParsingStatus.value != ParsingStatus.Success) {
        awaitStateWithTimeout(manifestParsingStatus, manifestParseDeadline)

    }

    // Still not parsed: report once and give it a short grace period
    if (manifestParsingStatus.value != ParsingStatus.Success) {
        Logger.Forest.i("Network bandwidth does not support PlayAssure for manifest URL: $manifestUrl")
        // networkUnacceptable limits NETWORK_ERROR to one report until a successful parse below
        // clears the flag.
        if (!config.networkUnacceptable) {
            reportError(Throwable().stackTrace[0], PlayAssureErrorCode.NETWORK_ERROR, "")
            config.networkUnacceptable = true
        }
        // After the full wait has failed, parsing gets only two more seconds before playback is
        // abandoned.
        awaitStateWithTimeout(manifestParsingStatus, 2.toDuration(DurationUnit.SECONDS))
    }

    // Still not parsed after both waits: this request fails with PLAYBACK_FAILURE and gets no
    // stream.
    if (manifestParsingStatus.value != ParsingStatus.Success) {
        Logger.Forest.i("Network bandwidth does not support streaming for manifest URL: $manifestUrl")
        reportError(Throwable().stackTrace[0], PlayAssureErrorCode.PLAYBACK_FAILURE, "Playback failure due to network bandwidth")
        return null
    }

    // Network acceptable
    config.networkUnacceptable = false

    // =========================================================================
    // Section 2: Parse manifest request and wait for sub-manifests
    // =========================================================================
    val request = parseRequest(manifestUrl)

    // Is this the top-level manifest?
    if (manifestStream.uuid == request.uuid) {
        // The top-level manifest is returned without waiting for sub-manifest parsing.
        return manifestStream
    }

    // Wait for sub-manifest parsing
    if (subManifestParsingStatus.value != ParsingStatus.Success) {
        // The sub-manifest wait is fixed at 60 seconds and does not use the configured limit.
        awaitStateWithTimeout(subManifestParsingStatus, 60.toDuration(DurationUnit.SECONDS))
    }

    // An explicit parse failure is reported without flagging the network.
    if (subManifestParsingStatus.value == ParsingStatus.Failure) {
        reportError(Throwable().stackTrace[0], PlayAssureErrorCode.SUB_MANIFEST_PARSING_FAILURE, subManifestError.value)
        return null
    }

    // Any other non-success status counts as a timeout, and the network is flagged so a later
    // manifest failure skips the NETWORK_ERROR report.
    if (subManifestParsingStatus.value != ParsingStatus.Success) {
        config.networkUnacceptable = true
        reportError(Throwable().stackTrace[0], PlayAssureErrorCode.SUB_MANIFEST_PARSING_FAILURE, "Timed out waiting for sub-manifests to finish parsing")
        return null
    }

    // =========================================================================
    // Section 3: Find item and handle cache hits
    // =========================================================================
    var item = config.findItemForUuid(request.uuid) ?: return null
    // Segment indexes are 1-based; index 3 maps to segments[2], and 0 or less means no segment.
    val segmentIndex = request.index
    val bitrateStream = item as? BitrateStream

    // Count requests per segment for the concurrent request statistics
    if (segmentIndex > 0 && request.video && bitrateStream != null && segmentIndex <= bitrateStream.segments.size) {
        // Locking the stream keeps the counters consistent when several requests for it run at
        // once.
        synchronized(bitrateStream) {
            val segment = bitrateStream.segments[segmentIndex - 1]
            // A zero retryCount marks the first request for a segment, so totalCount
            // counts distinct segments; going past segments.size is only logged.
            if (segment.retryCount == 0) {
                bitrateStream.totalCount++
                if (bitrateStream.totalCount > bitrateStream.segments.size) {
                    Logger.Forest.w("Exceeded possible number of unique web server requests!")
                }
            }
            // pendingCount grows on every request, repeats included.
            bitrateStream.pendingCount++
            segment.retryCount++
        }

        // Check for cached segment hit
        if (!request.mediaInitializationSection && PlayAssureResolver.CacheHitChecker.hasCachedSegment(
                segmentIndex,
                item.alternateUrl,
                bitrateStream.bandwidth,
                config.playerBackupVideoLevel,
                config,
                cacheManager.sessionId
            )) {
            val alternateStream = findAlternateStream(
                segmentIndex, item.alternateUrl, bitrateStream.bandwidth, true, config.playerBackupVideoLevel
            )

            // A null alternate falls through to the regular lookup below.
            if (alternateStream != null) {
                // Log bitrate backup/upgrade
                if (config.playerBackupVideoLevel > 0) {
                    if (alternateStream.startOffset < bitrateStream.bandwidth) {
                        Logger.Forest.d("Bitrate backup. Requested: ${bitrateStream.bandwidth} Returning: ${alternateStream.startOffset} SegmentUrl: ${alternateStream.sourceUrl}")
                    }
                } else {
                    Logger.Forest.d("Bitrate upgrade. Requested: ${bitrateStream.bandwidth} Returning: ${alternateStream.startOffset} SegmentUrl: ${alternateStream.sourceUrl}")
                }

                val progressSegment = bitrateStream.segments[request.index - 1]
                // Only the first alternate found becomes the segment's parent.
                if (progressSegment.parent == null) {
                    progressSegment.parent = alternateStream
                }
                cacheManager.releaseLookAheadSegment(alternateStream)
                progressSegment.parent?.position = System.currentTimeMillis()

                // During shutdown the cached segment is still returned but no longer processed.
                if (!shuttingDown) {
                    cacheManager.launchReadAhead(alternateStream)
                }
                return alternateStream
            }
        }
    }

    // =========================================================================
    // Section 4: Parent lookup and cache miss handling
    // =========================================================================
    if (!item.released) {
        if (item is BitrateStream) {
            // Fall back to the sibling video sub-manifest when this one is not ready
            if (!item.isReady()) {
                val parent = item.parent
                if (parent != null) {
                    // An unready stream is replaced by its parent when one exists, which may
                    // already be released.
                    item = parent
                }
            }

            if (item.released) {
                if (config.playAssureLoggingEnabled) {
                    Logger.Forest.v("Found stream cache-hit for sibling video sub-manifest. Returning item ${item.sourceUrl}")
                }
            } else {
                Logger.Forest.w("Logic error. Video sub-manifest should have been downloaded for url: $manifestUrl")
            }
        }

        // Checked again because item may now be the parent.
        if (!item.released) {
            cacheManager.findCachedStream(item, true)
        }
    }

    // =========================================================================
    // Section 5: Find segment for ProgressStreamItem
    // =========================================================================
    if (item !is ProgressStreamItem || request.index <= 0) {
        // Non-progress items and requests without a segment index get the item itself.
        return item
    }

    return findSegment(request, item)
}
