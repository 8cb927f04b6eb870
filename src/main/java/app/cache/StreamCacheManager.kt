package app.cache

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.utility.Logger
import com.briridor.playassure.MessageBuilder
import com.briridor.playassure.MessageFormatter
import com.briridor.playassure.PlayAssureConfigImpl
import app.proxy.PrefetchBuffer
import app.storage.CacheStorage
import download.ContentLengthClient
import download.LoggingInterceptor
import manifest.BitrateManifest
import manifest.ManifestResolver
import manifest.ParentStreamItem
import manifest.SegmentStreamItem
import manifest.StreamItem
import okhttp3.Request
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 *
 * Multi-threaded manager of stream cache processing.
 *
 * @property config [PlayAssureConfigImpl] the configuration object to use during transparent caching
 * operations.
 */
class StreamCacheManager @JvmOverloads constructor(
    val config: PlayAssureConfigImpl,
    private val readAheadDispatcher: CoroutineDispatcher = Dispatchers.IO,
    cacheClient: ContentLengthClient? = null,
    priorityClient: ContentLengthClient? = null
) {
    /**
     * A unique identifier for this stream cache manager instance.
     */
    val sessionId: String = UUID.randomUUID().toString()

    val lookAheadCounter = AtomicInteger(0)
    /**
     * -1 means no request has been received yet.
     */
    private var firstRequestTime: Long = -1L
    var closed = false

    // Offline request handling
    private val pendingRequests = mutableListOf<SegmentStreamItem>()
    /**
     * Guards pendingRequests and queuedWhileOffline together.
     */
    private val queueMutex = Mutex()

    /**
     * The reachability of the currently active network.
     */
    var networkReachable: Boolean = false

    /**
     * Synchronized flag for tracking when download requests have been queued during an offline period.
     */
    private var queuedWhileOffline: Boolean = false

    /**
     * Stores a reference to the bitrate manifest of the user's currently preferred video stream.
     */
    var lastPreferredVideo: BitrateManifest? = null

    /**
     * On-demand [ContentLengthClient] provides path for transparent cache request processing.
     */
    val cacheControl: ContentLengthClient = cacheClient ?: ContentLengthClient(
        maxConcurrentRequests = 1,
        initialCallsPerSecond = 3,
        interceptor = LoggingInterceptor(config, "${StreamCacheManager::class.java.name}(cache)")
    )

    /**
     * Look ahead [ContentLengthClient] provides path for transparent cache processing.
     */
    val priorityControl: ContentLengthClient = priorityClient ?: ContentLengthClient(
        maxConcurrentRequests = 5,
        initialCallsPerSecond = 5,
        interceptor = LoggingInterceptor(config, "${StreamCacheManager::class.java.name}(priority)")
    )

    /**
     * Find or download cached content for the provided [StreamItem].
     *
     * @param item [StreamItem] the requested item to access/cache.
     * @param lookAhead [Boolean] true if this item has been selected by look ahead processing and
     * should be downloaded accordingly. False if requested by the platform player.
     */
    suspend fun resolveCached(item: StreamItem, lookAhead: Boolean): Boolean {
        Logger.d(
            MessageBuilder.begin("Cache find request started: ")
                .append(item.sourceUrl.hashCode()).toString()
        )

        if (!coroutineContext.isActive) {
            // Parent no longer active, nothing to do.
            return false
        }

        // Track when content requests are first received.
        if (firstRequestTime < 0) firstRequestTime = System.currentTimeMillis()

        if (closed) return false

        // The item is tagged with this manager's session before any cache check.
        item.cacheInstanceId = sessionId
        if (item.isCached() && item.complete) { //If the content has been cached we can process it quickly
            if (config.disableCacheRequests) {
                if (config.playAssureLoggingEnabled) {
                    Logger.d(
                        MessageBuilder.begin("Found stream cache-hit but cache requests are disabled. item: ")
                            .append(item.sourceUrl).toString()
                    )
                }
                return true
            } else {
                if (config.playAssureLoggingEnabled) {
                    Logger.d(
                        MessageBuilder.begin("Found stream cache-hit. item: ")
                            .append(item.sourceUrl).toString()
                    )
                }
                // A look-ahead slot is released only when cache requests are enabled. The disabled
                // branch also returns before lastAccessed is updated.
                if (item is SegmentStreamItem && item.isVideo) releaseLookAheadSlot(item)
            }
            item.lastAccessed = System.currentTimeMillis() //Update timestamp if the file is still being used by requests.

            // The counter only grows in releaseLookAheadSlot, so until the first release it stays
            // 0 and every look-ahead cache hit continues read-ahead. After that it continues only
            // when the count is a multiple of 50, for example at 50 or 100.
            if (lookAhead && lookAheadCounter.get() % 50 == 0) {
                // Periodically continue look ahead from a cached item.
                runReadAhead(item)
            }
            return true
        }

        // While queued offline requests remain unflushed, every uncached item fails fast so
        // another stream can be chosen.
        if (queuedWhileOffline) {
            if (config.playAssureLoggingEnabled) {
                Logger.v(
                    MessageBuilder.begin("Network unavailable. Will look for alternative stream for item: ")
                        .append(item.sourceUrl).toString()
                )
            }
            return false
        }

        // An item already marked downloaded throws IllegalStateException instead of returning
        // false.
        if (item.downloaded) {
            error("Inline stream item should not be downloaded here.")
        }

        if (!coroutineContext.isActive) {
            return false
        }

        // If read-ahead selected this item (lookAhead false) and a suitable segment is already
        // cached, we can skip the download.
        if (!lookAhead && hasSuitableCachedSegment(item)) {
            Logger.v("Skipped lookahead download. Suitable segment now exists. StreamItem: $item")
            return true
        }

        // 1.048576E6 is 1024 × 1024, so the log shows whole MiB.
        Logger.d(
            MessageBuilder.begin("Disk space before download of ").append(item.sourceUrl.hashCode())
                .append(":  ").append((CacheStorage.getAvailableBytes(true) / 1.048576E6).toLong()).append(" Mb.")
                .toString()
        )

        // Mirroring applies only to look-ahead requests. Player requests always take the disk path
        // unless space runs short.
        val mirror = lookAhead && config.mirrorSource

        // Pass the appropriate client given the origin of the request
        val control = if (lookAhead) priorityControl else cacheControl
        // Download the segment from the network, providing the control, mirror source.
        val result = downloadStreamItem(item, control, lookAhead, mirror)

        if (result.success) {
            // If the stream was not cached (no space) or retained in-memory (mirror mode or pass-through), skip disk post-processing
            if (!item.insufficientSpace && !mirror) {
                // This return skips postProcessDiskWrite and the read-ahead continuation for this
                // item.
                if (hasSuitableCachedSegment(item)) {
                    return true
                }

                config.postProcessDiskWrite(item, result.bytesDownloaded, !lookAhead)
            }

            // Continue look ahead from this item.
            if (lookAhead) runReadAhead(item)

            Logger.d(
                MessageBuilder.begin("Cache find request complete: ")
                    .append(item.sourceUrl.hashCode()).toString()
            )
            return true
        }

        // Failure: remove any partially downloaded file, unless:
        // - disk space was limited (something else is occupying available space)
        // - mirror semantics (never put this on disk)
        if (!item.insufficientSpace && !mirror) {
            removePartialFile(item)
        }

        Logger.d(
            MessageBuilder.begin("Cache find request complete: ")
                .append(item.sourceUrl.hashCode()).toString()
        )

        return false
    }

    /**
     * Helper method encapsulates preparation and execution of the given
     * [StreamItem]'s source URL and response, and representation and saving to disk.
     *
     * @param item [StreamItem] to be downloaded to disk cache.
     * @param client [ContentLengthClient] used to manages online processing of network requests.
     * @param lookAhead [Boolean] True if this item has been selected by look-ahead processing.
     * @param mirror [Boolean] True if this item should be processed with mirror semantics.
     */
    private suspend fun downloadStreamItem(
        item: StreamItem,
        client: ContentLengthClient,
        lookAhead: Boolean,
        mirror: Boolean
    ): CacheResult {
        val failure = CacheResult(false, 0L)
        // Offline or cancelled callers fail before any request is made.
        if (queuedWhileOffline || !coroutineContext.isActive) {
            Logger.d("Download stream cannot execute - network unavailable or cancelling")
            return failure
        }

        try {
            item.cacheInstanceId = sessionId

            // The request is tagged with the item so the client and interceptor can read it back
            // from the request.
            var request = Request.Builder()
                .tag(item)
                .url(item.sourceUrl)
                .build()

            // If it's a segment with explicit byte ranges, apply them to the request
            if (item is SegmentStreamItem && item.byteRangeStart >= 0L && item.byteRangeLength > 0L) {
                // The Range end is inclusive, so the start plus the length minus one is used. A
                // start of 100 with a length of 50 gives bytes=100-149.
                val rangeHeader = "bytes=${item.byteRangeStart}-${item.byteRangeStart + item.byteRangeLength - 1}"
                request = request.newBuilder()
                    .addHeader("Range", rangeHeader)
                    .build()
            }

            Logger.v("Attempting to download stream item from: ${item.sourceUrl} to ${item.localPath()}")

            // This query contains blocking IO.
            val response = withContext(client.dispatcher) {
                client.execute(client, request)
            }

            val expectedBytes = response.expectedSize

            // Check whether the size of the content about to be downloaded will exceed our buffer size,
            // exit before we start downloading if so.
            if (item.streamType != StreamItemType.SubManifest) {
                val availableStorage = CacheStorage.getAvailableBytes(true)
                // Headroom is in MiB. With headroom 200 the floor is 209,715,200 bytes, so 500 MiB
                // available and a 350 MiB response leaves 150 MiB, which is below the floor and
                // marks the item as having insufficient space.
                if (availableStorage - expectedBytes < config.headroom * 1024L * 1024L) {
                    item.insufficientSpace = true
                    // A player request fails and closes the response. A look-ahead request keeps
                    // the open source and falls through to the mirror or pass-through branch
                    // below.
                    if (!lookAhead) {
                        response.source.close()
                        Logger.d(
                            MessageBuilder.begin("Insufficient available disk space for ")
                                .append(item.sourceUrl)
                                .append(", cache processing will be cancelled.").toString()
                        )
                        return failure
                    } else {
                        Logger.d(
                            MessageBuilder.begin("Insufficient available disk space for ")
                                .append(item.sourceUrl)
                                .append(", passing through request to player.").toString()
                        )
                    }
                }
            }

            // Save to disk only if NOT in mirror mode and NOT marked for pass-through (insufficient space)
            val saveToDisk = !(mirror && item.streamType != StreamItemType.SubManifest) && !item.insufficientSpace

            if (saveToDisk) {
                // use closes the network source after saveSegment returns or throws.
                val bytesWritten: Long = response.source.use { streamSource ->
                    item.saveSegment(streamSource, expectedBytes)
                }
                // A write of zero bytes, or one that leaves the item uncached, counts as failure
                // and leaves complete unset.
                return if (bytesWritten > 0 && item.isCached()) {
                    item.complete = true
                    CacheResult(true, bytesWritten)
                } else {
                    failure
                }
            } else if (mirror) {
                item.mirroredContent = PrefetchBuffer(response.source)
                Logger.v("MirroredSource created for URL: ${item.sourceUrl}, size ${response.source}.")
            } else {
                // Pass-Through mode: provide the source directly for processing
                item.passThroughSource = response.source
                Logger.v("Pass Through Source created for URL: ${item.sourceUrl}, size ${response.source}.")
            }

            // Nothing has been read yet on the mirror and pass-through paths, so the reported size
            // is the expected size, not the bytes actually transferred.
            item.downloadedBytes = expectedBytes
            return CacheResult(true, expectedBytes)
        } catch (e: Exception) {
            Logger.w(
                MessageBuilder.begin("Failed to download segment from: ").append(item.sourceUrl)
                    .append(" (").append(item.sourceUrl.hashCode()).append(") ").append(e.message)
                    .toString()
            )
            return failure
        }
    }

    /**
     * Attempts to delete a partial file so that it doesn't fool the next download attempt.
     *
     * @param item [StreamItem] the item for which local content was generated.
     */
    private fun removePartialFile(item: StreamItem) {
        val localPath = item.localPath()
        if (localPath != null) {
            // Throws if the storage root is unset. A relative localPath is resolved under the
            // root.
            val rootPath = CacheStorage.rootPath!!
            val file = if (localPath.startsWith(rootPath)) localPath else "${CacheStorage.rootPath}/$localPath"
            val fileDescriptor = File(file)
            val removed = try {
                // A missing file or a failed or throwing delete counts as not removed, and only a
                // removal is logged.
                fileDescriptor.exists() && fileDescriptor.delete()
            } catch (e: Exception) {
                false
            }
            if (removed) {
                Logger.v("Removed partial download for file: $localPath")
            }
        }
    }

    /**
     * Determines whether the current cache contains a segment that is more appropriate to
     * the current position and preferred stream.
     * This aids look ahead in avoiding unnecessary processing.
     *
     * @param item [StreamItem] stream item to check for equivalent segments.
     * @return [Boolean] true to indicate that no processing is needed, false otherwise.
     */
    fun hasSuitableCachedSegment(item: StreamItem): Boolean {
        if (item is SegmentStreamItem && item.isVideo && !item.isInit) {
            // Look up parent content to determine its bitrate
            val parentItem = config.findItemForUuid(item.parent.id) as ParentStreamItem
            return ManifestResolver.evaluator.isSuitableSegment(
                item.index,
                parentItem.playlistUrl,
                (parentItem as BitrateManifest).bitrate,
                config.lookAheadBackupVideoLevel,
                config,
                sessionId
            )
        }
        // Only applies to video segments that are not init segments.
        return false
    }

    suspend fun runReadAhead(item: StreamItem) {
        withContext(readAheadDispatcher) {
            ReadAheadTask(item, this@StreamCacheManager).execute()
        }
    }
    /**
     * Provides central processing for all look ahead requests.
     *
     * An operational procedure at a high level can be described as follows:
     * 1. IF the network is unreachable, queue the request and abort.
     * 2. IF requests were queued while offline, process them.
     * 3. Select the processing control for the item's manifest type and switch to the preferred
     * bitrate if needed.
     * 4. IF the network is unacceptable or read-ahead processing should not continue, abort.
     * 5. Is an instance of this operation already running? IF it is, abort.
     * 6. Run the cache job for the selected control.
     *
     */
    class ReadAheadTask(
        private val itemRef: StreamItem,
        private val manager: StreamCacheManager
    ) {
        suspend fun execute() {
            // We only want segments that aren't keys
            if (itemRef !is SegmentStreamItem || itemRef.isKey) return

            var segment: SegmentStreamItem = itemRef

            // If our network state is not reachable we will queue up this request for future use
            if (!synchronized(manager) { manager.networkReachable }) {
                if (manager.config.playAssureLoggingEnabled) {
                    Logger.v("Reading-ahead SKIPPED while network is unreachable")
                }
                manager.queueMutex.lock()
                try {
                    // Every request is queued once, including those that arrive while the flag
                    // is already set.
                    if (!manager.queuedWhileOffline) {
                        manager.queuedWhileOffline = true
                    }
                    if (!manager.pendingRequests.contains(segment)) {
                        manager.pendingRequests.add(segment)
                    }
                } finally {
                    manager.queueMutex.unlock()
                }
                return
            }

            // If we were previously offline, we need to kick off queued requests.
            if (manager.queuedWhileOffline) {
                // Queued requests are flushed before this segment is processed, so they run first
                // and on this call's coroutine.
                StreamCacheManager.flushPendingRequests(manager)
            }

            // Establish an appropriate control for processing operations based on the nature of the content.
            val control = when (segment.manifestType) {
                ManifestType.ManifestTypeBitrate -> manager.config.videoStreamCacheProcessingControl
                ManifestType.ManifestTypeAudio -> manager.config.audioStreamCacheProcessingControl
                else -> manager.config.otherStreamCacheProcessingControl
            }

            // Cancel processing jobs when the control reports an index gap for this segment.
            if (control.advanceStartingIndex(segment)) {
                manager.config.cancelCacheProcessingJobs(CacheJobState.CancellationReason.INDEX_GAP)
            }

            // If we're using the preferred bitrate, check if the user has changed their preferred
            // video stream. If so, we switch over to it.
            if (manager.config.usePreferredBitrate && manager.config.findItemForUuid(segment.parent.id) is BitrateManifest) {
                // Null when no segment exists at this index for the preferred bitrate, in which
                // case the current segment is kept.
                val newSegment = manager.config.segmentForPreferredBitrate(segment.index)
                if (newSegment != null && newSegment.parent.id != segment.parent.id) {
                    // Our preferred bitrate changed, so use the
                    // new request instead
                    segment = newSegment
                    val bm = manager.config.findItemForUuid(segment.parent.id) as? BitrateManifest

                    if (bm != null) {
                        synchronized(manager) {
                            if (manager.lastPreferredVideo != null) {
                                // Track the new preferred video stream only if the bitrate has changed.
                                if (bm != manager.config.preferredVideoStream) Logger.e("Expected last preferred video stream to be the same as preferred video stream!")
                                // lastPreferredVideo is replaced only when the root bitrate
                                // differs. The same bitrate from another manifest object keeps the
                                // old reference.
                                if (manager.lastPreferredVideo!!.rootBitrate != bm.rootBitrate) {
                                    if (manager.config.playAssureLoggingEnabled)
                                        Logger.v(
                                            "Preferred video stream has changed. Bitrate changed from ${manager.lastPreferredVideo!!.rootBitrate} to ${bm.rootBitrate}."
                                        )
                                    manager.lastPreferredVideo = bm
                                }
                            } else {
                                // No preferred video stream tracked yet.
                                manager.lastPreferredVideo = bm // Set last video to the new bitrate.
                                if (manager.config.playAssureLoggingEnabled) Logger.v("Using bitrate ${manager.lastPreferredVideo!!.rootBitrate} for reading-ahead processing of preferred video stream.")
                            }
                        }
                    }
                }
            }

            if (manager.config.networkUnacceptable) {
                return
            }

            // The on-demand cacheControl is passed here even though the job runs on the
            // per-manifest-type control.
            if (manager.config.continueReadAheadProcessing(manager.cacheControl, segment)) {
                // For control-based isolation, we only allow SINGLE active item per control.
                val job = control.job
                // Each control allows one active job. A second request for the same control
                // returns instead of waiting.
                if (job != null && job.isActive) {
                    Logger.v(
                        MessageFormatter.join(
                            MessageBuilder.begin("CacheProcessingControl: Job for "),
                            control.name,
                            " already running."
                        )
                    )
                    return
                }

                withContext(manager.readAheadDispatcher) {
                    CacheJobLauncher(manager, control, segment).run()
                }
            }
        }
    }

    /**
     * Restores a look-ahead slot for the given item, if applicable.
     */
    fun releaseLookAheadSlot(item: SegmentStreamItem) {
        // The counter advances on every call, but the download count is returned only for an item
        // whose lastAccessed is still -1. The count is clamped so it never stays below zero.
        lookAheadCounter.incrementAndGet()
        if (item.lastAccessed == -1L) {
            if (config.playAssureLoggingEnabled && config.lookAheadMaximumVideoSegmentDownloadCountReached) {
                Logger.v("Additional segment may be cached.")
            }
            config.lookAheadSegmentDownloadCount -= 1
            if (config.lookAheadSegmentDownloadCount < 0) {
                // Bookkeeping went wrong; reset the count to 0.
                Logger.e("Bookkeeping error, lookahead segment download count went negative, resetting to 0.")
                config.lookAheadSegmentDownloadCount = 0
            }
        }
    }

    companion object {
        /**
         * Flushes the pending download request queue and runs look ahead for each queued item.
         */
        suspend fun flushPendingRequests(manager: StreamCacheManager) {
            // Items are copied out under the mutex and run only after it is released. runReadAhead
            // can reach ReadAheadTask.execute, which locks the same non-reentrant Mutex while
            // offline, so running them under the lock could suspend forever.
            val initialPending = mutableListOf<SegmentStreamItem>()
            // Moving queue state from offline to "processing" while holding the mutex
            // prevents multiple concurrent threads from flushing the same queue twice.
            manager.queueMutex.lock()
            try {
                if (manager.queuedWhileOffline) {
                    manager.queuedWhileOffline = false
                    initialPending.addAll(manager.pendingRequests)
                    manager.pendingRequests.clear()
                }
            } finally {
                manager.queueMutex.unlock()
            }

            // An empty list means another caller already flushed the queue, or nothing was queued.
            if (initialPending.isEmpty()) return

            if (manager.config.playAssureLoggingEnabled) {
                Logger.v(
                    MessageBuilder.begin("Network connected and ready to process queued look-ahead requests.\nStreamItems:\n")
                        .append(initialPending).toString()
                )
            }

            // Items run one after another, and each may itself trigger further read-ahead.
            for (item in initialPending) {
                manager.runReadAhead(item)
            }
        }
    }
}
