package manifest

import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.utility.Logger
import com.briridor.playassure.PlayAssureError
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class StreamItemResolver(private val owner: ManifestResolver, private val manifestUrl: String) {
    /*  Resolves the stream item to return to the player for the requested URL.
     *  Returns null when the item cannot be served.
     *  A cache hit for a video segment also signals the read-ahead engine.
     */
    suspend fun resolve(): StreamItem? {
        // The config value is in seconds; a value of 10 gives a 10-second wait.
        val manifestStatusWaitTimeout =
            owner.config.maximumParsingWaitForCompletion.toDuration(DurationUnit.SECONDS)

        // Wait for the main manifest to finish parsing
        if (owner.manifestStatus.value != ParsingStatus.Success) {
            owner.awaitStatusWithTimeout(
                statusFlow = owner.manifestStatus,
                timeout = manifestStatusWaitTimeout
            )
        }

        if (owner.manifestStatus.value != ParsingStatus.Success) {
            Logger.Forest.i(message = "Network bandwidth does not support PlayAssure for manifest URL: ${manifestUrl}")

            // Tell client it has a network problem should it care about such things
            if (!owner.config.networkUnacceptable) {
                try {
                    // Observer code belongs to the client, so its exceptions are logged and never
                    // abort resolution.
                    owner.config.playAssureObserver.reportNetworkFail()
                } catch (e: Exception) {
                    Logger.Forest.w(message = "Report network failure threw exception: ${e.message}")
                }
                owner.config.networkUnacceptable = true // we reported the network failure, so record it
            }

            // The manifest gets one more 2-second wait after the network report before playback is
            // declared failed.
            owner.awaitStatusWithTimeout(
                statusFlow = owner.manifestStatus,
                timeout = 2.toDuration(DurationUnit.SECONDS)
            )
        }

        // Still not parsed after both waits, so the player gets no item.
        if (owner.manifestStatus.value != ParsingStatus.Success) {
            Logger.Forest.i(message = "Network bandwidth does not support streaming for manifest URL: $manifestUrl")

            // Tell client it has failed playback due to network bandwidth
            try {
                owner.config.playAssureObserver.reportPlaybackFail(
                    PlayAssureError.PlaybackFailureError,
                    "Playback failure due to network bandwidth"
                )
            } catch (e: Exception) {
                Logger.Forest.w(message = "Report network failure threw exception: ${e.message}")
            }

            return null
        }

        // Clearing the flag lets a later manifest failure report the network problem again.
        owner.config.networkUnacceptable = false

        val itemparams = owner.parseRequestUrl(manifestUrl)

        // A request for the main manifest is answered without waiting for sub-manifests.
        if (owner.mainItem.id == itemparams.uuid) {
            return owner.mainItem
        }

        // Wait for all sub-manifests to finish parsing
        if (owner.mediaStatus.value != ParsingStatus.Success) {
            owner.awaitStatusWithTimeout(
                statusFlow = owner.mediaStatus,
                timeout = 60.toDuration(DurationUnit.SECONDS)
            )
        }

        // An explicit Failure is reported with the sub-manifest URL; any other unfinished status
        // is handled below as a timeout.
        if (owner.mediaStatus.value == ParsingStatus.Failure) {
            // Our media parser was not able to parse this media file
            try {
                owner.config.playAssureObserver.reportParsingFail(
                    PlayAssureError.ManifestParsingFailureError,
                    owner.subManifestUrl.value
                )
            } catch (e: Exception) {
                Logger.Forest.w(message = "Exception caught from client code in report parsing fail: ${e.message}")
            }
            return null
        }

        if (owner.mediaStatus.value != ParsingStatus.Success) {
            owner.config.networkUnacceptable = true

            try {
                owner.config.playAssureObserver.reportParsingFail(
                    PlayAssureError.ManifestParsingFailureError,
                    "Timed out waiting for sub-manifests to finish parsing"
                )
            } catch (e: Exception) {
                Logger.Forest.w(message = "Exception caught from client code in report parsing fail: ${e.message}")
            }
            return null
        }

        var item = owner.config.findItemForUuid(itemparams.uuid)
        if (item == null) {
            return null
        }
        val subManifest = item as? VideoStreamBase
        // The index is 1-based; this check keeps index - 1 inside segments.
        if (itemparams.index > 0 && itemparams.video && subManifest != null &&
            itemparams.index <= subManifest.segments.size) {
            // Video segment requests are counted and may be served from the cache
            synchronized(subManifest) {
                // A segment counts towards uniqueRequests only on its first request, so
                // uniqueRequests should never exceed the segment count.
                if (subManifest.segments[itemparams.index - 1].requestCount == 0) {
                    // First request for this segment
                    ++subManifest.uniqueRequests
                    if (subManifest.uniqueRequests > subManifest.segments.size) {
                        Logger.Forest.w(message = "Exceeded possible number of unique web server requests!")
                    }
                }
                ++subManifest.requestCount
                ++subManifest.segments[itemparams.index - 1].requestCount
            }

            // The mediaInitializationSection check comes first so init-section requests never
            // reach the cache lookup.
            if (
                !itemparams.mediaInitializationSection &&
                owner.isCacheHit(itemparams.index, item.url, subManifest.bitrate)) {
                // if MEDIA INITIALIZATION SECTION is requested, we do not want to fall into this block
                val selectedItem = owner.findCachedStream(itemparams.index, item.url, subManifest.bitrate)
                if (selectedItem != null) {
                    if (owner.config.playerBackupVideoLevel > 0) {
                        if (selectedItem.downloadedSize < subManifest.bitrate) Logger.Forest.d(message = "Bitrate backup. Requested: ${subManifest.bitrate} Returning: ${selectedItem.downloadedSize} SegmentUrl: ${selectedItem.sourceUrl}")
                    } else {
                        Logger.Forest.d(message = "Bitrate upgrade. Requested: ${subManifest.bitrate} Returning: ${selectedItem.downloadedSize} SegmentUrl: ${selectedItem.sourceUrl}")
                    }
                    // Save the cache stream into the segment
                    // don't replace it if already exists
                    val segment = item.segments[itemparams.index - 1]
                    // The first cached item stored for a segment is kept; later hits do not
                    // overwrite it.
                    if (segment.cachedItem == null) segment.cachedItem = selectedItem

                    // The look-ahead slot is released before read-ahead runs for this item.
                    owner.cacheManager.releaseLookAheadSlot(selectedItem)
                    // Updating access time of the segment's cached item
                    segment.cachedItem?.lastAccessTime = System.currentTimeMillis()
                    // Do not process read ahead as part of shutting down
                    if (!owner.shuttingDown) owner.cacheManager.runReadAhead(selectedItem)
                    return selectedItem
                }
            }
        }

        if (!item.complete) {
            if (item is VideoStreamBase) {
                // Use the parent video item when this one has not ended
                val mainVariant = item.parent
                // An item switches to its parent only when it has not ended and a parent exists.
                if (!item.ended && mainVariant != null) {
                    item = mainVariant
                }

                if (item.complete) {
                    if (owner.config.playAssureLoggingEnabled) {
                        Logger.Forest.v(message = "Found stream cache-hit for sibling video sub-manifest. Returning item ${item.sourceUrl}")
                    }
                } else {
                    Logger.Forest.w(message = "Logic error. Video sub-manifest should have been downloaded for url: ${manifestUrl}")
                }
            }

            // A still-incomplete item is resolved against the cache, including its children.
            if (!item.complete) {
                owner.cacheManager.resolveCached(
                    item = item,
                    recurse = true
                )
            }
        }

        // Only a parent stream item with a positive index is searched for a segment
        if (item !is ParentStreamItem || itemparams.index <= 0) {
            // Non-parent items and requests with index 0 or below are returned as the item itself.
            return item
        }

        return owner.findSegmentForRequest(itemparams, item)
    }
}
