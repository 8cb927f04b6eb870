/*
 * Decides for each stream item whether to serve it from the on-disk cache, download it now, or
 * hand its response body to the player, and starts read-ahead caching behind it. findCachedStream
 * is the entry point: a released file on disk counts as a hit; a miss downloads through
 * downloadStreamItem on one of two HttpDownloader pools, then deletes partial files or records the
 * disk write. launchReadAhead runs on readAheadDispatcher and parks segments in pendingItems under
 * queueMutex while networkReachable is false. processQueuedRequests later drains that queue and
 * relaunches each segment. sessionId, segmentHitCount and the networkUnavailable flag are shared
 * across these paths, and preferredVideoStream is guarded by this object's monitor.
 */
package app.cache

import com.briridor.common.data.events.errorcategories.PlayAssureErrorCategory
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.repository.interfaces.IEventRepository
import com.briridor.common.utility.Logger
import com.briridor.playassure.PlayAssureConfigImpl
import app.disk.DiskCache.CacheFileUtils
import app.manifest.ProgressStreamItem
import app.manifest.StreamSegment
import app.manifest.StreamItem
import app.manifest.PlayAssureResolver
import app.manifest.BitrateStream
import download.LoggingInterceptor
import network.HttpDownloader
import app.proxy.PipeState
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

class CacheManager(
        val config: PlayAssureConfigImpl,
        var repository: IEventRepository?,
        val readAheadDispatcher: CoroutineDispatcher,
        cachePool: HttpDownloader? = null,
        lookAheadPool: HttpDownloader? = null
) {
    /**
     * Random per instance; it is assigned as localPath to every item before any disk check or
     * download, and is also passed to hasCachedSegment.
     */
    val sessionId = UUID.randomUUID().toString()
    /**
     * Incremented on every video cache hit; findCachedStream relaunches read-ahead on a hit only
     * when this count is a multiple of 50, such as on the 50th or 100th hit.
     */
    internal val segmentHitCount = AtomicInteger()
    /**
     * -1 means unset; the first findCachedStream call that passes the cancellation check stamps
     * the current time, and later calls leave it alone.
     */
    internal var firstRequestTime:Long = -1
    /**
     * While true, findCachedStream returns false without touching the item.
     */
    var closed:Boolean = false
    /**
     * The default pool takes one request at a time with three concurrent reads, and is used for
     * downloads requested with lookAhead false.
     */
    internal val cachePool:HttpDownloader = cachePool?: HttpDownloader(maxRequests=1,maxConcurrentReads = 3,interceptor = LoggingInterceptor(config,"${CacheManager::class.java.name}(cache)"))
    /**
     * The default pool allows five requests and five reads, and serves downloads requested with
     * lookAhead true.
     */
    private val lookAheadPool:HttpDownloader = lookAheadPool?: HttpDownloader(maxRequests=5,maxConcurrentReads = 5,interceptor = LoggingInterceptor(config,"${CacheManager::class.java.name}(priority)"))
    /**
     * Segments deferred while the network is unreachable; it is only touched under queueMutex, and
     * launchReadAhead never adds the same segment twice.
     */
    internal val pendingItems = ArrayList<StreamSegment>()
    internal val queueMutex = Mutex()

    /**
     * Read under synchronized(this) in launchReadAhead; while it is false, segments are queued
     * instead of processed.
     */
    var networkReachable = false
    /**
     * Set when a segment is queued and cleared by processQueuedRequests; while set,
     * downloadStreamItem fails at once and cache misses return false.
     */
    internal var networkUnavailable = false

    private var preferredVideoStream: BitrateStream? = null

    /**
     * The queue is swapped out under the mutex only if the flag is set, and the flag is cleared in
     * the same step. Items are launched after the lock is released because launchReadAhead takes
     * queueMutex itself, and a kotlinx Mutex is not reentrant.
     */
    internal suspend fun processQueuedRequests()
    {
        val queued = ArrayList<StreamSegment>()
        queueMutex.withLock {
            if(!networkUnavailable)
            {
                return@withLock
            }
            networkUnavailable = false
            queued.addAll(pendingItems)
            pendingItems.clear()
        }
        if(queued.isEmpty()){
            return
        }
        if (config.playAssureLoggingEnabled) Logger.v("Network connected and ready to process queued look-ahead requests.\nStreamItems:\n$queued")

        // Each item goes through every launchReadAhead check again; if the network is still
        // unreachable, it is requeued and the flag is set again.
        for(item in queued)
        {
            launchReadAhead(item)
        }
    }

    /**
     * The first call stores the stream. Later calls replace it only when effectiveBandwidth
     * differs: a stored 3000000 followed by a new 3000000 keeps the old object.
     */
    fun updatePreferredStream(stream: BitrateStream)
    {
        synchronized(this) {
            if (this.preferredVideoStream != null)
            {
                // A mismatch with config.preferredVideoStream is only logged, and processing
                // continues.
                if(stream != config.preferredVideoStream){
                    Logger.e("Expected last preferred video stream to be the same as preferred video stream!")
                }

                if(this.preferredVideoStream!!.effectiveBandwidth != stream.effectiveBandwidth)
                {
                    if (config.playAssureLoggingEnabled) Logger.v("Preferred video stream has changed. Bitrate changed from ${this.preferredVideoStream!!.effectiveBandwidth} to ${stream.effectiveBandwidth}.")
                    this.preferredVideoStream = stream
                }
            }
            else
            {
                this.preferredVideoStream = stream
                if (config.playAssureLoggingEnabled) Logger.v("Using bitrate ${preferredVideoStream!!.effectiveBandwidth} for reading-ahead processing of preferred video stream.")
            }
        }
    }

    /**
     * Returns CacheResult(false, 0) when there is no network, on cancellation, on low space for a
     * non-look-ahead request, and on any caught exception. Mirrored or passed-through items
     * succeed with expectedSize; saved items succeed with the bytes written.
     */
    private suspend fun downloadStreamItem(streamItem: StreamItem, downloader: HttpDownloader, lookAhead: Boolean, mirror: Boolean
    ): CacheResult {
        var result = CacheResult(false, 0)
        if (networkUnavailable || !coroutineContext.isActive) {
            Logger.d( "Download stream cannot execute - network unavailable or cancelling")
            return result
        }
        try {
            streamItem.localPath = sessionId

            var request = Request.Builder()
                    .tag(streamItem)
                    .url(streamItem.sourceUrl)
                    .build()

            // A byte range is sent only for segments with a start of at least 0 and a positive
            // length. The end is inclusive: start 1000 with length 500 gives "bytes=1000-1499".
            if(streamItem is StreamSegment && streamItem.byteRangeStart>=0 && streamItem.byteRangeLength>0)
            {
                val from = streamItem.byteRangeStart
                val to = streamItem.byteRangeStart + streamItem.byteRangeLength -1
                val range = "bytes=$from-$to"
                request = request.newBuilder()
                    .addHeader("Range",range)
                    .build()
            }

            Logger.v("Attempting to download stream item from: ${streamItem.sourceUrl} to ${streamItem.getPlaylistPath()}")
            // The request runs on the pool's own dispatcher, so the pool's concurrency limits
            // apply.
            val download = withContext(downloader.dispatcher) {
                downloader.execute(request)
            }

            // Sub-manifests skip the free-space check.
            if(streamItem.type != StreamItemType.SubManifest)
            {
                val requiredSpace = download.expectedSize
                // Headroom is configured in megabytes; for example, 100 becomes 104857600 bytes,
                // which must remain free after the expected size is subtracted.
                val headroom = config.headroom * 1024L * 1024L // Convert to bytes
                // Low space marks the item ready. A read-ahead download (lookAhead false) closes
                // the body and fails, while a player request falls through and passes the body on.
                if (CacheFileUtils.getAvailableSpace(true) - requiredSpace < headroom) {
                    streamItem.ready = true
                    if (!lookAhead) {
                        download.source.close()
                        Logger.d("Insufficient available disk space for ${streamItem.sourceUrl}, cache processing will be cancelled.")
                        return result
                    }
                    Logger.d("Insufficient available disk space for ${streamItem.sourceUrl}, passing through request to player.")
                }
            }

            // Mirroring wraps the open body in a PipeState; a ready item, including one marked
            // ready for low space, gets the raw body. In both cases the body is left open for the
            // item, and nothing is written to disk here.
            if ((mirror && (streamItem.type != StreamItemType.SubManifest)) || streamItem.ready) {
                if (mirror) {
                    streamItem.mirror = PipeState(download.source)
                    Logger.v("MirroredSource created for URL: ${streamItem.sourceUrl}" + ", size ${download.expectedSize}.")
                } else {
                    streamItem.passThroughSource = download.source
                    Logger.v("Pass Through Source created for URL: ${streamItem.sourceUrl}" + ", size ${download.expectedSize}.")
                }
                streamItem.bufferedSize = download.expectedSize
                return CacheResult(true, download.expectedSize)
            }


            // use closes the body after processAndSave, even if it throws.
            val bytesDownloaded = download.source.use { responseBody ->
                streamItem.processAndSave(responseBody, download.expectedSize)
            }
            // Success needs both a positive byte count and the file on disk; released is what
            // findCachedStream requires before it counts a hit.
            if (bytesDownloaded > 0) {
                if (streamItem.existsOnDisk()) {
                    streamItem.released = true
                    result = CacheResult(true, bytesDownloaded)
                }
            }
        } catch (e: Exception) {
            // request failed
            val caller = Throwable().stackTrace[0]
            val message = "Failed to download segment from: $streamItem" + " - " + e.message

            val errType = PlayAssureErrorCategory.PlayAssureErrorCode.SEGMENT_CREATION_FAILURE
            repository?.let {
                val error = PlayAssureErrorCategory.DefaultError(caller.fileName, caller.lineNumber, errType, message)
                // Look-ahead failures become error events and other failures become warnings;
                // without a repository, only a log line is written.
                if (lookAhead) {
                    Logger.e("Failed to download segment from: ${streamItem.sourceUrl} (${streamItem.sourceUrl.hashCode()}) ${e.message}")
                    it.createDownloadErrorEvent(null, null, error)
                } else {
                    Logger.w("Failed to download segment from: ${streamItem.sourceUrl} (${streamItem.sourceUrl.hashCode()}) ${e.message}")
                    it.createDownloadWarningEvent(null, null, error)
                }
            } ?: run {
                Logger.e("Unable to create download ${if (lookAhead) "error" else "warning"} " +
                        "event: Source ${caller.fileName} (${caller.lineNumber}) $errType $message")
            }
        }
        return result
    }

    /**
     * Counts every hit. Position -1 means the segment has not been served yet, so only its first
     * hit returns one slot to the look-ahead download count; a count that drops to -1 is reset to
     * 0.
     */
    fun releaseLookAheadSegment(segmentStreamItem: StreamSegment){
        segmentHitCount.incrementAndGet()
        if(segmentStreamItem.position == -1L){
            if(config.playAssureLoggingEnabled && config.lookAheadMaximumVideoSegmentDownloadCountReached) Logger.v("Additional segment may be cached.")
            config.lookAheadSegmentDownloadCount--
            if (config.lookAheadSegmentDownloadCount < 0) {
                Logger.e("Bookkeeping error, lookahead segment download count went negative, resetting to 0.")
                config.lookAheadSegmentDownloadCount = 0
            }
        }
    }

    /**
     * Returns true on a cache hit, a matching backup-level segment, or a successful download. It
     * returns false on cancellation, when closed, when the network is unavailable, or when the
     * download fails, and it throws for failed items.
     */
    suspend fun findCachedStream(streamItem: StreamItem, lookAhead: Boolean): Boolean {
        Logger.d("Cache find request started: " + streamItem.sourceUrl.hashCode())
        if(!coroutineContext.isActive){
            return false
        }
        if (firstRequestTime < 0) {
            firstRequestTime = System.currentTimeMillis()
        }
        if (!closed) {
            streamItem.localPath = sessionId
            // Check to see if the file is already in the cache
            if (streamItem.existsOnDisk() && streamItem.released) {
                // With cache requests disabled, a hit returns true without any hit bookkeeping.
                if (config.disableCacheRequests) {
                    if (config.playAssureLoggingEnabled) Logger.d("Found stream cache-hit but cache requests are disabled. item: " + streamItem.sourceUrl)
                    return true
                }
                if (config.playAssureLoggingEnabled) Logger.d("Found stream cache-hit. item: " + streamItem.sourceUrl)
                if(streamItem is StreamSegment && streamItem.video) {
                    releaseLookAheadSegment(streamItem)
                }
                // Stamped after releaseLookAheadSegment, so later hits on the same segment no
                // longer decrement the download count.
                streamItem.position = System.currentTimeMillis()
                if (lookAhead && segmentHitCount.get() % 50 == 0) {
                    launchReadAhead(streamItem)
                }
                return true
            } else if (networkUnavailable) {
                if (config.playAssureLoggingEnabled)
                    Logger.v( "Network unavailable. Will look for alternative stream for item: " + streamItem.sourceUrl)
                return false
            } else if (streamItem.failed) {
                throw IllegalStateException("Inline stream item should not be downloaded here.")
            }
            else
            {
                // Cancellation is checked again before a possibly long download.
                if(!coroutineContext.isActive){
                    return false
                }
                // A read-ahead download (lookAhead false) is satisfied when a segment at the backup
                // look-ahead level matches, so no download happens.
                if (!lookAhead && matchesLookAheadLevel(streamItem)){
                    Logger.v("Skipped lookahead download. Suitable segment now exists. StreamItem: $streamItem")
                    return true
                }
                // Bytes are divided by 1048576, so 524288000 free bytes logs as 500.
                val freeSpaceMB = (CacheFileUtils.getAvailableSpace(true) / 1.048576E6).toLong()
                Logger.d("Disk space before download of ${streamItem.sourceUrl.hashCode()}:  $freeSpaceMB Mb.")

                // Mirroring applies only to look-ahead requests, and only when config.mirrorSource
                // is on.
                val mirror = lookAhead && config.mirrorSource

                val downloader = if (lookAhead) lookAheadPool else cachePool
                val result = downloadStreamItem(streamItem, downloader, lookAhead, mirror)
                if (!result.success) {
                    val currPath = streamItem.getPlaylistPath()
                    // A file is deleted only when this call could have written it: items that were
                    // ready or mirrored never reach the save path.
                    if (!(streamItem.ready || mirror) && currPath != null && CacheFileUtils.deleteFile(currPath)) {
                        Logger.v("Removed partial download for file: $currPath")
                    }
                } else {
                    // After a save, a segment that now matches the backup level returns true
                    // without recording the write or launching read-ahead.
                    if (!streamItem.ready && !mirror) {
                        if(!matchesLookAheadLevel(streamItem)) {
                            config.postProcessDiskWrite(streamItem, result.bytesDownloaded, !lookAhead)
                        }
                        else
                        {
                            return true
                        }
                    }
                    // Only look-ahead requests start read-ahead after a successful download.
                    if (lookAhead) {
                        launchReadAhead(streamItem)
                    }
                }
                Logger.d("Cache find request complete: " + streamItem.sourceUrl.hashCode())
                return result.success
            }

        }
        return false
    }

    /**
     * Only segments that are not key items proceed; everything else returns without effect.
     */
    suspend fun launchReadAhead(streamItem: StreamItem){
        withContext(readAheadDispatcher) {
            val streamItemToAdd: StreamSegment? =
                if (streamItem is StreamSegment && !streamItem.key) streamItem else null

            if (streamItemToAdd != null) {
                var adjustedStreamItem: StreamSegment = streamItemToAdd
                val networkAvailable:Boolean
                // Uses the same monitor as updatePreferredStream, so the flag is read consistently
                // with writers that lock this object.
                synchronized(this@CacheManager)
                {
                    networkAvailable = networkReachable
                }
                if (!networkAvailable) {
                    if (config.playAssureLoggingEnabled) Logger.v("Reading-ahead SKIPPED while network is unreachable")
                    queueMutex.withLock {
                        // Every item is queued once, including those arriving while the flag is
                        // already set.
                        if(!networkUnavailable) {
                            networkUnavailable = true
                        }
                        if (!pendingItems.contains(streamItemToAdd)) {
                            pendingItems.add(streamItemToAdd)
                        }
                    }
                    return@withContext
                }
                // The flag is read here without the mutex; if it is set, the queue is drained
                // before the current segment continues.
                if(networkUnavailable)
                {
                    processQueuedRequests()
                }
                // Each manifest type has its own controller and job: bitrate, audio, or any other
                // type.
                val controller = when(adjustedStreamItem.manifestType){
                    ManifestType.ManifestTypeBitrate -> config.videoStreamCacheProcessingControl
                    ManifestType.ManifestTypeAudio -> config.audioStreamCacheProcessingControl
                    else -> config.otherStreamCacheProcessingControl
                }
                // A true result cancels the running cache jobs with reason INDEX_GAP before
                // continuing.
                if(controller.advanceStartingIndex(adjustedStreamItem)){
                    config.cancelCacheProcessingJobs(CacheJobState.CancellationReason.INDEX_GAP)
                }


                // The segment is swapped only when its parent is a BitrateStream and the
                // preferred-bitrate segment at the same index belongs to another parent, whose
                // stream then becomes the preferred one.
                if(config.usePreferredBitrate)
                {
                    val parent = config.findItemForUuid(adjustedStreamItem.parent.uuid)
                    if(parent is BitrateStream) {
                        val idealStream = config.segmentForPreferredBitrate(adjustedStreamItem.index)
                        if (idealStream != null) {
                            if (idealStream.parent.uuid != adjustedStreamItem.parent.uuid) {
                                adjustedStreamItem = idealStream
                                val idealParent =
                                    config.findItemForUuid(idealStream.parent.uuid)
                                if (idealParent is BitrateStream) {
                                    updatePreferredStream(idealParent)
                                }
                            }
                        }
                    }
                }

                // Read-ahead stops here if the network is judged unacceptable or the config
                // declines to continue for this segment.
                if (config.networkUnacceptable || !config.continueReadAheadProcessing(
                        cachePool,
                        adjustedStreamItem
                    )
                ) {
                    return@withContext
                }

                val jobDescription = controller.name
                val job = controller.job
                // Each controller runs at most one job; if its job is still active, the segment
                // only produces a log line.
                if (job == null || !job.isActive) {
                    withContext(readAheadDispatcher) {
                        JobLaunchCoroutine(this@CacheManager, controller, adjustedStreamItem).run()
                    }
                } else {
                    Logger.v("CacheProcessingControl: Job for $jobDescription already running.")
                }
            }
        }
    }

    /**
     * Returns false for anything that is not an unencrypted video segment. Otherwise it asks
     * whether a segment at the same index is cached at lookAheadBackupVideoLevel, using the
     * parent's alternate URL and bandwidth.
     */
    fun matchesLookAheadLevel(streamItem: StreamItem):Boolean {
        if (streamItem !is StreamSegment || !streamItem.video || streamItem.encrypted)
        {
            return false
        }

        // These casts throw ClassCastException if the parent lookup does not return a BitrateStream.
        val parent = config.findItemForUuid(streamItem.parent.uuid) as ProgressStreamItem
        return PlayAssureResolver.CacheHitChecker.hasCachedSegment(
            streamItem.index,
            parent.alternateUrl,
            (parent as BitrateStream).bandwidth,
            config.lookAheadBackupVideoLevel,
            config,
            sessionId
        )
    }
}
