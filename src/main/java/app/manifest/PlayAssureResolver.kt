package app.manifest

import app.cache.CacheManager
import com.briridor.common.data.events.errorcategories.PlayAssureErrorCategory
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.repository.interfaces.IEventRepository
import com.briridor.common.utility.Logger
import com.briridor.common.utility.ManifestHashCalculator
import com.briridor.playassure.PlayAssureConfigImpl
import com.briridor.playassure.PlayAssureError
import kotlin.time.Duration
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import manifest.ParsingStatusWaiter
import network.HttpDownloader
import okhttp3.HttpUrl.Companion.toHttpUrl
import okio.BufferedSource

/**
 * This resolves locally encoded player URLs to stream items and segments. When the requested
 * segment is not cached, it substitutes a cached segment from another video level.
 */
internal class PlayAssureResolver(manifestURL: String,
                                  val config: PlayAssureConfigImpl,
                                  val cacheManager: CacheManager,
                                  val eventRepository: IEventRepository?,
                                  val dispatcher: CoroutineDispatcher,
                                  concurrencyLimiter: HttpDownloader?) {

    val manifestParsingStatus : MutableStateFlow<ParsingStatus> = MutableStateFlow(ParsingStatus.Unknown)
    val subManifestParsingStatus : MutableStateFlow<ParsingStatus> = MutableStateFlow(ParsingStatus.Unknown)
    val subManifestError : MutableStateFlow<String> = MutableStateFlow("")
    val manifestStream : CachedManifest = CachedManifest(manifestURL, cacheManager.sessionId)
    /**
     * With no limiter passed in, a default HttpDownloader(1,1) is created, so this property is
     * never null.
     */
    val concurrencyLimiter : HttpDownloader = concurrencyLimiter ?: HttpDownloader(1,1)
    var shuttingDown = false

    /**
     * Fetch and parse the source manifest, then its sub-manifests.
     */
    suspend fun parseManifest() = ManifestFetchJob(this).fetchManifest()

    /**
     * Stop the resolver's work: marks it shutting down and cancels the scope, which throws a
     * CancellationException to the caller.
     */
    suspend fun cancelWork() = coroutineScope { StopScopeAction(this@PlayAssureResolver).invoke(this) }

    /**
     * Register a stream item with the configuration and, depending on its manifest type,
     * as a video, audio or subtitle stream.
     *
     * @param streamItem The stream item to register.
     */
    fun registerStreamItem(streamItem: ProgressStreamItem)
    {
        config.addStreamItem(streamItem)
        //Add the stream to configuration video streams list, basely on its Manifest type
        when (streamItem.manifestType)
        {
            ManifestType.ManifestTypeAudio -> config.registerAudioStream(streamItem)
            ManifestType.ManifestTypeCC -> config.registerSubtitleStream(streamItem)
            ManifestType.ManifestTypeBitrate ->
            {
                if (streamItem is FallbackBitrateStream)
                    config.registerInlineVideoStream(streamItem)
                else if (streamItem is BitrateStream)
                    config.registerVideoStream(streamItem)
            }
            else ->
            {
                /*no-op*/
            }
        }
    }

    /**
     * Find the specific [StreamItem] that corresponds to the given local server url.
     * If the manifest wait finds nothing, fall back to a cached segment at an alternate bitrate.
     *
     * @param url The locally encoded url.
     * @return A [StreamItem] reference or null.
     */
    @ExperimentalTime
    suspend fun getItemForUrl(url: String): StreamItem?
    {
        var item: StreamItem? = null
        if (manifestParsingStatus.value == ParsingStatus.Failure)
            Logger.Forest.d("Main manifest parsing failed")
        else item = runBlocking(dispatcher) { manifestWait(url) }

        // After a main manifest failure, findFailsafeBitrate also returns null, so the result is
        // always null in that case.
        if (item == null) //If manifest wait hasn't found anything, try findFailsafeBitrate
            item = findFailsafeBitrate(url)

        // A negative offset means unset. It is stamped with wall-clock millis only on the first
        // lookup.
        if (item != null && item.offset < 0L)
            item.offset = System.currentTimeMillis()

        return item
    }

    /**
     * Find a cached segment at an alternate bitrate for the given url.
     *
     * @param url The locally encoded url.
     * @return A [StreamItem] reference or null.
     */
    suspend fun findFailsafeBitrate(url: String) : StreamItem? {

        if (manifestParsingStatus.value == ParsingStatus.Failure)
        {
            Logger.Forest.d("Main manifest parsing failed")
            return null
        }

        if (manifestParsingStatus.value != ParsingStatus.Success) {
            Logger.Forest.d("Main manifest parsing not completed")
            return null
        }

        Logger.Forest.d("Find any bitrate for url: $url")

        val request = parseRequest(url)
        // A request for the main manifest's uuid returns the manifest itself, whatever its index.
        if (manifestStream.uuid == request.uuid) {
            return manifestStream
        }
        // Only video segment requests with a positive 1-based index get a substitute.
        if (request.index > 0 && request.video) {
            val bandwidthItem = config.findItemForUuid(request.uuid)
            if (bandwidthItem != null && bandwidthItem is BitrateStream) {
                // The check runs with startTime -1, so no bandwidth limit applies. It also marks
                // the segment it finds as released.
                if(!CacheHitChecker.hasCachedSegment(request.index, bandwidthItem.alternateUrl, -1L, config.playerBackupVideoLevel, config, cacheManager.sessionId))
                    return null
                val realStream = findAlternateStream(request.index, bandwidthItem.alternateUrl, -1L, true, config.playerBackupVideoLevel)
                // findAlternateStream with cachedOnly set marks its result released, so a non-null
                // result passes this check.
                if(realStream != null && realStream.released) {
                    if (config.playAssureLoggingEnabled) {
                        Logger.Forest.v("Failsafe Bitrate found. \nRequested: ${bandwidthItem.bandwidth}\nReturning: ${realStream.startOffset}\nSegmentURL: ${realStream.sourceUrl}\n\n.")
                    }
                    return realStream
                }
            }
        }
        return null
    }

    /**
     * Find a segment item for the given [StreamItem]. If the specific
     * segment is unavailable, an alternative may be returned if any are cached. This method
     * will also return or create the the locally encoded [StreamSegment] reference. If this
     * instance is in shutdown mode, do not attempt to background cache anything.
     *
     * @param parameters Decoded request parameters.
     * @param streamItem The parent stream item.
     * @return A [StreamSegment] reference or null.
     */
    internal suspend fun findSegment(parameters: StreamItemParameters, streamItem: ProgressStreamItem): StreamSegment? {

        val isVideo = streamItem is BitrateStream
        val cachedSegItem : CachedSegmentInfo?
        if(parameters.encryption) //encryption keys are looked up by index in the variants
            cachedSegItem = streamItem.variants[parameters.index]
        else
        {
            cachedSegItem = when
            {
                parameters.mediaInitializationSection -> streamItem.extras[parameters.index]
                // Segment indices are 1-based: idx 1 maps to segments[0], and idx equal to size
                // maps to the last segment.
                parameters.index <= streamItem.segments.size -> streamItem.segments[parameters.index - 1]
                else -> null
            }
        }
        if(cachedSegItem == null) {
            Logger.Forest.d("Invalid index request for segment. index: ${parameters.index} segment.count: ${streamItem.segments.size} parent: $streamItem")
            return null
        }
        // A negative expectedLength is unset. The first segment request stamps it with wall-clock
        // millis.
        if (streamItem.expectedLength < 0L)
            streamItem.expectedLength = System.currentTimeMillis()
        val existingSegment = cachedSegItem.parent
        // A cache hit needs the segment on disk and released. For video it also needs cache
        // requests enabled, while non-video hits are always served.
        if (existingSegment != null && (existingSegment).existsOnDisk() && existingSegment.released) {
            if (!isVideo || !config.disableCacheRequests) {
                Logger.Forest.d("Found stream cache-hit. item: ${cachedSegItem.segmentUrl}")
                if (isVideo)
                {
                    // A video hit releases its look-ahead slot and records the time of use in
                    // position.
                    cacheManager.releaseLookAheadSegment(existingSegment as StreamSegment)
                    existingSegment.position = System.currentTimeMillis()
                }

                //keep reading ahead from the cached item
                if(!shuttingDown)
                    cacheManager.launchReadAhead(existingSegment as StreamSegment)
                return existingSegment as StreamSegment
            } else {
                Logger.Forest.d("Found stream cache-hit but cache requests are disabled. item: ${cachedSegItem.segmentUrl}")
            }
        }

        //create segment new reference to hold common fields
        var result : StreamSegment = StreamSegment(cachedSegItem, streamItem.manifestType, streamItem, cacheManager.sessionId)

        // When higher player requests are not cached and an alternate level already holds this
        // unencrypted video index on disk, the segment is marked ready to pass through. The cache
        // is still checked below.
        if (!config.cacheHigherPlayerRequests)
            if (!result.encrypted && isVideo) //pass through when an alternate level is already cached
                if (CacheHitChecker.hasCachedSegment(parameters.index, result.alternateUrl, -1L, config.playerBackupVideoLevel, config, cacheManager.sessionId))
                {
                    Logger.Forest.v("Passing through ${result.sourceUrl}")
                    result.ready = true
                }
        if (!cacheManager.findCachedStream(result, true)) {
            //attempt to find a cached item for alternate levels

            if (result.key) {
                //we'll never substitute encryption keys
                Logger.Forest.d("Reading-ahead processing does not substitute encryption keys! HTTP 404 response will be sent.")
                return null
            }

            if (!isVideo) {
                Logger.Forest.w("Unable to find segItem: $result")
                return null
            }
            var localResult: StreamSegment? = null
            // The preferred bitrate is tried before any other cached level.
            val altStream = if (config.usePreferredBitrate) config.segmentForPreferredBitrate(parameters.index, true) else null
            if (altStream != null && cacheManager.findCachedStream(altStream, true)) {
                localResult = altStream
                Logger.Forest.d("Reading-ahead processing returning cached preferred bitrate video segment: $localResult or $result")
            }
            if (localResult == null) {
                //not found at preferred bitrate; check for a cached alternate stream
                localResult = findAlternateStream(parameters.index, streamItem.alternateUrl, -1L, true, config.playerBackupVideoLevel)
                if (localResult != null) {
                    Logger.Forest.d("Reading-ahead processing returning cached alternate bitrate video segment: $localResult for $result")
                }
            }
            if (localResult == null) {
                if (shuttingDown)
                    Logger.Forest.d("PlayAssure system shutting down. Stopping attempt to find preferred or alternate video streams")
                else {
                    Logger.Forest.d("Unable to find segment in preferred or alternate video streams.\nOriginal...........: $result")
                    altStream?.let { Logger.Forest.d("Preferred..........: $it") }
                }
                return null
            }
            result = localResult
        }

        // The first segment resolved is kept as parent, and it may be a substitute from another
        // level. Later requests for this item then take the cache-hit path above once it is
        // released and on disk.
        if (cachedSegItem.parent == null) {
            //hold a reference to the segment
            cachedSegItem.parent = result
        }

        return result
    }

    /**
     * Check the given url to see if a cached [StreamSegment] exists. Return the
     * url to the given item if it has been downloaded, or null if no cached item was found and a
     * new download will be required.
     *
     * @param url The locally encoded url.
     * @return The url of the item, or null.
     */
    suspend fun getUrlForItem(url: String): String? {
        // Both manifests must have parsed; null tells the caller a download is needed.
        if (manifestParsingStatus.value != ParsingStatus.Success || subManifestParsingStatus.value != ParsingStatus.Success)
            return null

        val request = parseRequest(url)
        val streamItem = if (manifestStream.uuid == request.uuid)
            manifestStream else config.findItemForUuid(request.uuid)
        if (streamItem == null) {
            return null
        }
        // Manifest and other non-segment items, or an index of 0 or less, are never looked up in
        // the cache.
        if (streamItem !is ProgressStreamItem || request.index <= 0) {
            //only checking cache for segment items; manifest or other cache-items pass thru
            return streamItem.sourceUrl
        }

        val segment = findSegment(request, streamItem) ?: return null
        return segment.sourceUrl
    }

    /**
     * Parse the encoded player request and return a structured object. Any client request directed to this local servlet
     * will have the decoded structure.
     *
     * @param url The locally encoded url.
     * @return An instance of the structured (decoded) request.
     */
    fun parseRequest(url: String): StreamItemParameters {

        var index = -1
        var sourceUUID: String? = null
        var startTime: Long = -1
        var addressable = false
        var encryption = false
        var video = false
        var mediaInitializationSection = false
        val request = if(url.startsWith("http")) url else "http://localhost.com${if(url.startsWith("/")) "" else "/"}$url"
        val httpUrl = request.toHttpUrl()
        val urlParams = httpUrl.queryParameterNames
        for(param in urlParams)
        {
            when (param) {
                "sa" -> addressable = true
                "ts" -> startTime = httpUrl.queryParameter(param)?.toLong() ?: -1L
                "eid" -> {
                    encryption = true
                    sourceUUID = httpUrl.queryParameter(param)
                }
                "idx" -> index = httpUrl.queryParameter(param)?.toInt() ?: -1
                "isv" -> video = true
                "mid", "sid" -> sourceUUID = httpUrl.queryParameter(param)
                "misid" -> {
                    mediaInitializationSection = true
                    sourceUUID = httpUrl.queryParameter(param)
                }
            }
        }

        //Resolve the index from the SegmentTimeline when a timestamp parameter is given
        if (startTime >= 0L && sourceUUID != null)
        {
            val progressStream = config.findItemForUuid(sourceUUID)
            if (progressStream != null) {
                val dash = if (progressStream is StreamItemBitrate) progressStream.streamItem else progressStream

                if (dash is DashStreamItem && dash.timelineElements != null) {
                    val indexedElement = dash.timelineElements?.withIndex()?.find { (_, ele) -> ele.startTime == startTime }
                    // The timeline lookup turns a match at position i into the 1-based index i +
                    // 1, so a segment starting at element 0 gets idx 1. With no match, -2 + 1
                    // gives -1, which later lookups reject as an invalid index. A "ts" value
                    // therefore overrides any "idx" value.
                    index = (indexedElement?.index ?: -2) + 1
                    Logger.Forest.e("Returning index $index for time $startTime")
                } else{
                    Logger.Forest.e("Timeline parameter in request does not match a dash stream with a timeline")
                }
            }
        }

        // Both the "sa" flag and a uuid are required. Otherwise this throws, and getUrlForItem and
        // findFailsafeBitrate do not catch it.
        if (!(addressable && sourceUUID != null)) {
            Logger.Forest.w("URL does not appear to be a valid play assure reference: $url")
            throw IllegalArgumentException("Not valid playassure url")
        }

        return StreamItemParameters(index, sourceUUID, encryption, video, mediaInitializationSection)
    }

    /**
     * Find a segment at the given index in the preferred video streams that can stand in
     * for the requested one.
     *
     * @param index The 1-based segment index.
     * @param alternateUrl The alternate url the segment must share.
     * @param startTime Bitrate to compare stream bandwidths against; negative to skip the comparison.
     * @param cachedOnly Only accept segments already on disk; otherwise check the cache manager.
     * @param skipAvailable Number of lower bitrate levels that may be skipped.
     * @return A [StreamSegment] reference or null.
     */
    suspend fun findAlternateStream(index: Int, alternateUrl: String?, startTime: Long, cachedOnly: Boolean, skipAvailable: Int): StreamSegment? {
        var levelSkip = skipAvailable
        if (index <= 0) return null
        val streams = config.progressivePreferredVideoStreams
        for (i in streams.indices.reversed()) {//iterate the preferred streams in reverse order
            val item = streams[i]
            if (item.segments.size >= index) {
                val cachedItem = item.segments[index - 1]
                // One encrypted segment at this index ends the whole search, not just this level.
                if (cachedItem.encrypted)   //encrypted segments are never substituted
                    return null
                var altStream = StreamSegment(cachedItem, item.manifestType, item, cacheManager.sessionId)
                // Here startTime is a bandwidth. Streams at a higher bandwidth pass without cost,
                // and each lower one uses up one skip. For example, with skipAvailable = 1 and
                // startTime = 2000000, the first lower stream drops levelSkip to 0 and the next
                // lower one ends the search with null.
                if (startTime >= 0) {
                    if (item.bandwidth == startTime) {
                        if (levelSkip == 0)
                            return null //exact level is requested
                    } else if (item.bandwidth < startTime) {
                        if (levelSkip == 0)
                            return null //allow only slightly lower quality alternate
                        --levelSkip
                    }
                }
                // Without cachedOnly, the cache manager decides. With it, the file must be on
                // disk, cache requests enabled and alternateUrl equal.
                if(!cachedOnly)
                {
                    if(cacheManager.findCachedStream(altStream, true)) {
                        if (alternateUrl == altStream.alternateUrl)
                            return altStream   //don't substitute if encryption keys are different
                        else
                            Logger.Forest.d("Alternate stream item $altStream found but encryption keys differ")
                    }
                }
                else if (altStream.existsOnDisk() && !config.disableCacheRequests && alternateUrl == altStream.alternateUrl)
                {
                    // The substitute is marked released so callers such as findFailsafeBitrate
                    // accept it.
                    if (!altStream.released)
                        altStream.released = true
                    return altStream  //alternate exists on the file system
                }
            }
        }
        return null
    }

    /**
     * Report a download or playback error to the event repository and the PlayAssure observer.
     *
     * @param stackTraceElement The location at which the error occurred.
     * @param errorCode The error category.
     * @param errorMessage The free-form description of the error.
     */
    fun reportError(stackTraceElement: StackTraceElement, errorCode: PlayAssureErrorCategory.PlayAssureErrorCode, errorMessage:String) {

        // Without a repository, the error is only logged, but the observer is still notified
        // below.
        if (eventRepository != null) {
            val event = PlayAssureErrorCategory.DefaultError(stackTraceElement.fileName, stackTraceElement.lineNumber, errorCode, errorMessage)
            eventRepository.createDownloadErrorEvent(null, null, event)
        } else
            Logger.Forest.e("Unable to create download error event: Source ${stackTraceElement.fileName} (${stackTraceElement.lineNumber}) $errorCode $errorMessage")

        try
        {
            when (errorCode) {

                // Both manifest and sub-manifest failures reach the observer as
                // ManifestParsingFailureError.
                PlayAssureErrorCategory.PlayAssureErrorCode.MANIFEST_PARSING_FAILURE ,
                PlayAssureErrorCategory.PlayAssureErrorCode.SUB_MANIFEST_PARSING_FAILURE ->
                {
                    config.playAssureObserver.reportParsingFail(PlayAssureError.ManifestParsingFailureError, errorMessage)
                }
                PlayAssureErrorCategory.PlayAssureErrorCode.NETWORK_ERROR ->
                {
                    config.playAssureObserver.reportNetworkFail()
                }
                PlayAssureErrorCategory.PlayAssureErrorCode.PLAYBACK_FAILURE ->
                {
                    config.playAssureObserver.reportPlaybackFail(PlayAssureError.PlaybackFailureError, errorMessage)
                }
                else -> Logger.Forest.e("Unexpected error code $errorCode. Unable to report to PlayAssure Observer!")
            }
        }
        catch (ex: Exception)
        {
            // Suppress exceptions raised by the client's PlayAssure Observer
            Logger.Forest.w("Exception caught from client code reporting to PlayAssure Observer: $errorCode, $errorMessage")
        }
    }

    /**
     * Parse the manifest content from the given source into the given manifest.
     *
     * @param source An open buffer from which to parse the manifest.
     * @param manifest The manifest to parse into.
     */
    suspend fun loadSegments(source: BufferedSource, manifest: CachedManifest){

        val parseAction = HlsParseAction(source, manifest, this)
        // coroutineScope returns only after the action and any coroutines it launches finish. A
        // failure cancels the rest and propagates to the caller.
        coroutineScope { with(parseAction) { invoke() } }
    }

    /**
     * Parse the manifest content from the given source into the given manifest.
     *
     * @param source An open buffer from which to parse the manifest.
     * @param manifest The manifest to parse into.
     */
    suspend fun parseSegments(source: BufferedSource, manifest: CachedManifest){

        val parseAction = DashParseAction(source, manifest, this)
        // coroutineScope returns only after the action and any coroutines it launches finish. A
        // failure cancels the rest and propagates to the caller.
        coroutineScope { with(parseAction) { invoke() } }
    }

    internal suspend fun updateManifestHash() {
        var manifestHash = "unknown"
        // The hash is computed only when both manifests parsed and at least one video stream
        // exists; otherwise it stays "unknown".
        if (manifestParsingStatus.value == ParsingStatus.Success && subManifestParsingStatus.value == ParsingStatus.Success) {
            if (config.videoStreams.size > 0) {
                val availableStream = config.videoStreams.first()
                manifestHash =
                    ManifestHashCalculator().calculateHashForSegments(
                        availableStream.segments,
                        availableStream.level
                    )
            }
        }
        config.manifestHash = manifestHash
    }

    /**
     * This returns the cache result and, as a side effect, marks the stream released when it is
     * cached.
     */
    internal suspend fun markStreamCached(stream: BitrateStream) =
        cacheManager.findCachedStream(stream, true).apply { if (this) stream.released = true }

    /**
     * A timeout is swallowed, so callers must re-read the flow to learn the outcome.
     */
    internal suspend fun awaitStateWithTimeout(flow: MutableStateFlow<ParsingStatus>, timeout: Duration) {
        try {
            withTimeout(timeout) {
                ParsingStatusWaiter(flow).await()
            }
        } catch (e: TimeoutCancellationException) {
            // giving up after the timeout is not an error
        }
    }

    /**
     * This walks the same levels as findAlternateStream with cachedOnly set, but returns only
     * whether a segment was found. Finding one still marks it released.
     */
    object CacheHitChecker {

        /**
         * Check if given segment exists in cache.
         * @param index Index of the segment
         * @param alternateUrl Alternate url of the segment
         * @param startTime Bitrate to compare stream bandwidths against; negative to skip the comparison
         * @param skipAvailable Skip available number
         * @param config PA config
         * @param cacheInstanceId PA Cache folder instance id
         */
        @JvmStatic
        fun hasCachedSegment(
            index: Int,
            alternateUrl: String?,
            startTime: Long,
            skipAvailable: Int,
            config: PlayAssureConfigImpl,
            cacheInstanceId: String
        ): Boolean {

            if (index <= 0) return false
            var levelSkip = skipAvailable
            val streams = config.progressivePreferredVideoStreams
            for (i in streams.indices.reversed()) {//iterate the preferred streams in reverse order
                val item = streams[i]
                if (item.segments.size >= index) {
                    val cachedItem = item.segments[index - 1]
                    if (cachedItem.encrypted)   //encrypted segments are never substituted
                        return false
                    var segment = StreamSegment(cachedItem, item.manifestType, item, cacheInstanceId)
                    if (startTime >= 0) {
                        if (item.bandwidth == startTime) {
                            if (levelSkip == 0)
                                return false//exact level is requested
                        } else if (item.bandwidth < startTime) {
                            if (levelSkip == 0)
                                return false //allow only slightly lower quality alternate
                            --levelSkip
                        }
                    }
                    if (segment.existsOnDisk() && !config.disableCacheRequests && alternateUrl == segment.alternateUrl) {
                        if (!segment.released)
                            segment.released = true
                        return true //alternate exists on the file system
                    }
                }
            }
            return false
        }
    }
}
