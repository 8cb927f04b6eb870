/*
 * Resolves player request URLs against parsed manifest data and the stream cache. The two parse
 * methods run a DASH or HLS parser, send every emitted ManifestStreamItem to config through
 * routeStreamItem, set manifestStatus, then merge duplicate playlists and store a manifest hash.
 * Requests come in through getSegmentItem or getSegmentUrl: parseRequestUrl decodes the query, the
 * item is found by uuid (mainItem or config), and a positive index goes to findSegmentForRequest.
 * That method tries an already linked cached segment, then the requested segment, then a
 * preferred-bitrate or progressive alternate. When nothing is found, findFailsafeStream repeats
 * the progressive search, but only after manifestStatus is Success.
 */
package manifest

import app.cache.StreamCacheManager
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.utility.Logger
import com.briridor.common.utility.ManifestHashCalculator
import com.briridor.playassure.PlayAssureConfigImpl
import com.briridor.playassure.PlayAssureError
import dash.DashManifestParser
import download.ContentLengthClient
import hls.parser.PlaylistParser
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import okhttp3.HttpUrl.Companion.toHttpUrl
import okio.BufferedSource
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.ExperimentalTime

/**
 * manifestURL becomes mainItem, which answers requests for the top-level manifest. retryConfig
 * falls back to a default client when null.
 */
internal class ManifestResolver (
    manifestURL: String,
    private val config: PlayAssureConfigImpl,
    private val cacheManager: StreamCacheManager,
    private val dispatcher: CoroutineDispatcher,
    retryConfig: ContentLengthClient?,
) {

    companion object {

        /**
         * Walks progressivePreferredVideoStreams from last to first and reports whether any stream
         * holds a usable cached copy of the 1-based segment index. Returns true at the first
         * stream whose segment is cached, has the same encryption key, and cache requests are
         * enabled. Returns false when index is not positive, when an unavailable segment is met,
         * or when the level budget runs out.
         */
        fun hasCachedSegment(index: Int, key:String?, contentLength: Long, level: Int, config:PlayAssureConfigImpl, cacheInstanceId:String): Boolean {
            // A local copy, so the level budget spent in the loop never changes the caller's
            // value.
            var myLevel = level
            if(index>0) {
                // Walk the preferred video streams starting from the last one.
                for (stream in config.progressivePreferredVideoStreams.asReversed()) {
                    val targetedSegments = stream.segments
                    // Streams with fewer than index segments are skipped, which keeps index - 1 in
                    // range.
                    if (targetedSegments.size >= index) {
                        val targetSegment = targetedSegments[index - 1]

                        // Returning false if the segment is unavailable. Breaking the progressive check.
                        if (targetSegment.unavailable) return false

                        // A throwaway wrapper, built only so the cache state of this stream's
                        // segment can be queried.
                        val routedSegment = SegmentStreamItem(targetSegment, stream.manifestType, stream, cacheInstanceId)

                        // Every caller in this class passes -1, so they skip the bitrate check.
                        // Example with level 1 and contentLength 2000, walking bitrates 3000,
                        // 2000, 1000, 500: 3000 is checked freely, 2000 is allowed because the
                        // level is not 0, 1000 spends the level and drops it to 0, and 500 then
                        // returns false.
                        if (contentLength >= 0) {
                            // myLevel used to handle backup groups.
                            if (stream.bitrate == contentLength) {
                                if (myLevel == 0) {
                                    return false
                                }
                            } else if (stream.bitrate < contentLength) {
                                if (myLevel == 0) {
                                    return false
                                }

                                // Decrementing the myLevel as we looking for backup level in each
                                // iteration based on the level.
                                myLevel--
                            }
                        }

                        // All three conditions must pass: the segment is cached, caching is not
                        // disabled, and the key matches the caller's key, which may be null.
                        // Otherwise the walk moves on to the next stream.
                        if (!routedSegment.isCached() || config.disableCacheRequests || key != routedSegment.encryptionKey) {
                            // ignore
                        } else {
                            if(!routedSegment.complete){
                                routedSegment.complete = true
                            }
                            return true
                        }
                    }
                }
            }
            return false

        }
    }

    /**
     * Set only by the parse methods. getSegmentItem gives up on Failure, while getSegmentUrl and
     * findFailsafeStream need Success.
     */
    val manifestStatus: MutableStateFlow<ParsingStatus> = MutableStateFlow(ParsingStatus.Unknown)
    /**
     * Never set in this class. getSegmentUrl and computeManifestHash still need it to be Success.
     */
    val mediaStatus: MutableStateFlow<ParsingStatus> = MutableStateFlow(ParsingStatus.Unknown)
    /**
     * Reported to the observer when HLS parsing throws an IOException.
     */
    val subManifestUrl: MutableStateFlow<String> = MutableStateFlow("") // just for error reporting

    /**
     * Request queries carrying this item's uuid resolve to the main manifest without a config
     * lookup.
     */
    private val mainItem: ErrorStreamItem = ErrorStreamItem(manifestURL, cacheManager.sessionId)
    private val retryConfig = retryConfig ?: ContentLengthClient(1, 1)
    /**
     * When true, read-ahead is not started for cache hits, and failed lookups log the shutdown
     * instead of the original and preferred streams.
     */
    var shuttingDown = false

    /**
     * Stores "unknown" unless both statuses are Success and at least one video stream is
     * registered. In that case it stores a hash over the first video stream's segments and index.
     */
    private suspend fun computeManifestHash(){
        var hash = "unknown"

        if(manifestStatus.value == ParsingStatus.Success && mediaStatus.value == ParsingStatus.Success) {
            config.videoStreams.takeIf { it.size > 0 }?.first()?.run {
                hash = ManifestHashCalculator().calculateHashForSegments(segments, index)
            }
        }
        config.manifestHash = hash
    }

    /**
     * Resolves the stream against the cache and marks it complete when it is cached.
     */
    private suspend fun markStreamCached(stream: VariantStreamItem) : Boolean {
        val cachedResult:Boolean = cacheManager.resolveCached(stream,true)
        if(cachedResult){
            stream.complete = true
        }

        return cachedResult
    }

    /**
     * Suspends until the flow reaches Success or Failure. A timeout is swallowed, so the caller
     * goes on without knowing which of the two happened.
     */
    private suspend fun awaitStatusWithTimeout(status:MutableStateFlow<ParsingStatus>, timeout:Duration){
        try {
            withTimeout(timeout) { status.first { it == ParsingStatus.Success || it == ParsingStatus.Failure } }
        } catch (e: TimeoutCancellationException) {
        }
    }

    /**
     * Passes -1 as contentLength, so only cache state and key decide the result, with the player's
     * backup level as the budget.
     */
    private fun isCacheHit(index:Int, key:String?, contentLength: Long) :Boolean {
        val backupLevel = config.playerBackupVideoLevel
        return hasCachedSegment(index,key,contentLength,backupLevel,config, cacheManager.sessionId)
    }

    /**
     * Passes checkCache = true, so the search uses each segment's own isCached() and not
     * cacheManager.resolveCached.
     */
    private suspend fun findCachedStream(index: Int, key:String?, contentLength: Long): SegmentStreamItem? {
        return findProgressiveStream(index,key,contentLength,true, config.playerBackupVideoLevel)
    }

    private suspend fun findSegmentForRequest(request:SegmentRequest, parentItem:ManifestStreamItem):SegmentStreamItem?{
        // Encryption requests and init requests are looked up by index in their own maps. Plain
        // segment indexes are 1-based, so index 3 reads segments[2], and an index past the list
        // end gives null.
        val segment =
            when {
                request.encryption -> parentItem.encryptedSegments[request.index]
                request.mediaInitializationSection -> parentItem.segmentsByIndex[request.index]
                request.index <= parentItem.segments.size -> parentItem.segments[request.index - 1]
                else -> null
            }
        if (segment == null) {
            Logger.Forest.d("Invalid index request for segment. index: ${request.index} segment.count: ${parentItem.segments.size} parent: $parentItem")
            return null
        }
        // Records only the first request time for this parent.
        if(parentItem.firstRequestTime < 0){
            parentItem.firstRequestTime = System.currentTimeMillis()
        }

        val isVideo = parentItem is VariantStreamItem
        val existedSegment = segment.stream

        // A segment linked on an earlier call is returned directly when it is cached and complete.
        // A video segment with cache requests disabled falls through and is resolved again.
        if(existedSegment != null && existedSegment.isCached() && existedSegment.complete){
            if(isVideo && config.disableCacheRequests){
                // videos
                Logger.Forest.d("Found stream cache-hit but cache requests are disabled. item: ${segment.segmentUrl}")
            }else{
                // audio and media initialization or caching is enabled
                Logger.Forest.d("Found stream cache-hit. item: ${segment.segmentUrl}")
                if(isVideo){
                    // For video, the look-ahead slot is released and the request time is stamped
                    // before read-ahead continues from this segment.
                    cacheManager.releaseLookAheadSlot(existedSegment as SegmentStreamItem)
                    existedSegment.lastRequestedAt = System.currentTimeMillis()
                }
                if(!shuttingDown){
                    cacheManager.runReadAhead(existedSegment as SegmentStreamItem)
                }
                return existedSegment as SegmentStreamItem
            }
        }

        val routerStream =
            SegmentStreamItem(segment, parentItem.manifestType, parentItem, cacheManager.sessionId)
        var preferredStream:SegmentStreamItem? = null
        // Sets pass-through for a non-init video segment when some progressive stream already has
        // it cached with the same key, unless higher player requests are to be cached.
        if(!config.cacheHigherPlayerRequests){
            //If this is not an init stream and this segment is already cached for progressive preference then we will pass right through
            if(!routerStream.isInit && isVideo && isCacheHit(request.index, routerStream.encryptionKey,-1)){
                Logger.Forest.v("Passing through ${routerStream.sourceUrl}")
                routerStream.passThroughSource = true
            }
        }
        var resultStream: SegmentStreamItem = routerStream
        // When the requested segment resolves from cache it is the result. The fallbacks below run
        // only on a miss.
        val routerStreamCached:Boolean = cacheManager.resolveCached(routerStream,true)
        if(!routerStreamCached){
            // Keys and non-video items get no substitute, so a miss returns null.
            if(routerStream.isEncryptionKey){
                Logger.Forest.d("Reading-ahead processing does not substitute encryption keys! HTTP 404 response will be sent.")
                return null
            }
            if(!isVideo){
                Logger.Forest.w("Unable to find segItem: $routerStream")
                return null
            }
            var cachedStream:SegmentStreamItem? = null
            // With usePreferredBitrate on, the segment at the preferred bitrate is tried before
            // any other stream.
            if (config.usePreferredBitrate) {
                preferredStream = config.segmentForPreferredBitrate(request.index,true)
                if (preferredStream != null && cacheManager.resolveCached(preferredStream,true)) {
                    cachedStream = preferredStream
                    Logger.Forest.d(
                            "Reading-ahead processing returning cached preferred bitrate video segment: ${cachedStream} or ${routerStream}"
                    )
                }
            }
            if(cachedStream == null){
                // Falls back to a progressive search keyed by the parent's encryption key, so only
                // segments encrypted alike can stand in.
                cachedStream = findCachedStream(request.index,parentItem.encryptionKey,-1)
                if (cachedStream != null) {
                    Logger.Forest.d("Reading-ahead processing returning cached alternate bitrate video segment: ${cachedStream} for ${routerStream}")
                }
            }
            if(cachedStream == null){
                if(shuttingDown) Logger.Forest.d("PlayAssure system shutting down. Stopping attempt to find preferred or alternate video streams")
                else{
                    Logger.Forest.d("Unable to find segment in preferred or alternate video streams.\nOriginal...........: $routerStream")
                    if(preferredStream != null) {
                        Logger.Forest.d("Preferred..........: $preferredStream")
                    }
                }
                return null
            }
            resultStream = cachedStream
        }
        // Links the chosen stream to the segment only once, so later requests can take the early
        // cached-and-complete path.
        if(segment.stream == null){
            segment.stream = resultStream
        }
        return resultStream
    }

    /**
     * Last-resort lookup used by getSegmentItem. A main-manifest uuid returns mainItem. Otherwise
     * only a video VariantStreamItem with a positive index is searched, and only a complete
     * progressive segment is returned.
     */
    private suspend fun findFailsafeStream(url: String): StreamItem? {
        if(manifestStatus.value == ParsingStatus.Failure){
            Logger.Forest.d("Main manifest parsing failed")
            return null
        }else if(manifestStatus.value != ParsingStatus.Success){
            Logger.Forest.d("Main manifest parsing not completed")
            return null
        }
        Logger.Forest.d("Find any bitrate for url: $url")
        val request = parseRequestUrl(url)
        if(mainItem.uuid == request.uuid){
            return mainItem
        }else{
            var requestedItem = config.findItemForUuid(request.uuid)
            if(request.index > 0 && request.video && requestedItem != null && requestedItem is VariantStreamItem) {
                // The boolean check runs first, and the segment lookup repeats the same walk to
                // fetch the match.
                if(isCacheHit(request.index,requestedItem.encryptionKey,-1)) {
                    val failsafeSegment = findProgressiveStream(
                            request.index, requestedItem.encryptionKey, -1, true, config.playerBackupVideoLevel
                    )
                    if (failsafeSegment != null  && failsafeSegment.complete) {
                        if(config.playAssureLoggingEnabled) {
                            Logger.Forest.v(
                                "Failsafe Bitrate found. \nRequested: ${requestedItem.bitrate}\nReturning: ${failsafeSegment.downloadedSize}\nSegmentURL: ${failsafeSegment.sourceUrl}\n\n."
                            )
                        }
                        return failsafeSegment
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects the parser's item flow in a child job while parse() runs, and routes each manifest
     * item into config. An ErrorStreamItem cancels the collector.
     */
    suspend fun parseDashManifest(source: BufferedSource, item: StreamItem) {
        coroutineScope {
            val dashParser = DashManifestParser(source, item)
            val job = launch {
                dashParser.eventFlow.collect { streamItem ->
                    when(streamItem){
                        is ManifestStreamItem -> {
                            routeStreamItem(streamItem)
                        }
                        is ErrorStreamItem -> {
                            cancel()
                        }
                        else -> { Logger.Forest.e("error with stream item ${streamItem.basePath}")}
                    }
                }
            }
            val reference = async { dashParser.parse() }.await()
            // Observer exceptions are logged and not propagated, so a client callback cannot undo
            // the status already set.
            if (reference.success) {
                manifestStatus.value = ParsingStatus.Success
                config.mpdDuration = dashParser.presentationDuration
                try {
                    config.playAssureObserver.reportParsingSuccess()
                } catch (e: Exception) {
                    Logger.Forest.w("Exception caught from client code on report parsing success: ${e.message}")

                }
            } else {
                manifestStatus.value = ParsingStatus.Failure
                try {
                    config.playAssureObserver.reportParsingFail(PlayAssureError.ManifestParsingFailureError, reference.errorMessage)
                } catch (e: Exception) {
                    Logger.Forest.w("Exception caught from client code in report parsing fail: ${e.message}")
                }
                // On failure the method returns before the duplicate merge and the hash.
                return@coroutineScope
            }
            // Waits until every emitted item has been routed, so the merge and the hash see the
            // full stream set.
            job.join()
            config.normalizeDuplicateDASHPlaylistsForBitrate()
            withContext(dispatcher) {
                computeManifestHash()
            }
        }
    }

    /**
     * Follows the same flow as the DASH path, except that success is reported before the collector
     * is joined. An IOException anywhere is reported as a sub-manifest failure naming
     * subManifestUrl.
     */
    suspend fun parseHlsManifest(sourceURL: BufferedSource, item: StreamItem) {
        coroutineScope {
            try {
                val hlsParser = PlaylistParser(sourceURL, item)
                val job = launch {
                    hlsParser.itemFlowView.collect { streamItem ->
                        when(streamItem){
                            is ManifestStreamItem -> {
                                routeStreamItem(streamItem)
                            }
                            is ErrorStreamItem -> {
                                cancel()
                            }
                            else -> { Logger.Forest.e("error with stream item ${streamItem.basePath}")}
                        }
                    }
                }
                val reference = async { hlsParser.parse() }.await()
                if (reference.success) {
                    manifestStatus.value = ParsingStatus.Success
                } else {
                    manifestStatus.value = ParsingStatus.Failure
                    try{
                        config.playAssureObserver.reportParsingFail(PlayAssureError.ManifestParsingFailureError, reference.errorMessage)
                    }catch (e:Exception){
                        Logger.Forest.w("Exception caught from client code in report parsing fail: ${e.message}")
                    }
                    return@coroutineScope
                }
                try{
                    config.playAssureObserver.reportParsingSuccess()
                }catch (e:Exception){
                    Logger.Forest.w("Exception caught from client code on report parsing success: ${e.message}")
                }
                job.join()
                config.normalizeDuplicateHLSPlaylistsForBitrate()
                withContext(dispatcher) {
                    computeManifestHash()
                }
            } catch (e: IOException) {
                manifestStatus.value = ParsingStatus.Failure
                try{
                    config.playAssureObserver.reportParsingFail(PlayAssureError.SubManifestParsingFailureError, subManifestUrl.value)
                }catch (e:Exception){
                    Logger.Forest.w("Exception caught from client code in report parsing fail: ${e.message}")
                }
            }
        }
    }

    /**
     * Routes stream items passed by parsers to configuration.
     */
    fun routeStreamItem(streamItem: ManifestStreamItem){
        config.addStreamItem(streamItem)
        when(streamItem.manifestType){
            ManifestType.ManifestTypeBitrate -> {
                when(streamItem){
                    is HlsManifest -> {
                        config.registerInlineVideoStream(streamItem)
                    }
                    is VariantStreamItem -> {
                        config.registerVideoStream(streamItem)
                    }
                    else -> {
                        //unknown source
                    }
                }

            }
            ManifestType.ManifestTypeAudio -> config.registerAudioStream(streamItem)
            ManifestType.ManifestTypeCC -> config.registerSubtitleStream(streamItem)
            else -> {
                // unhandled manifest type
            }
        }
    }

    /**
     * Main entry point for obtaining a segment to pass to a cached source.
     */
    @ExperimentalTime
    suspend fun getSegmentItem(url: String): StreamItem? {
        // On Failure the lookup is skipped. The failsafe step below then also returns null,
        // because it too needs Success.
        var streamItem: StreamItem? = if(manifestStatus.value == ParsingStatus.Failure){
            Logger.Forest.d("Main manifest parsing failed")
            null
        }
        else {
            runBlocking(dispatcher) {
                val query = parseRequestUrl(url)
                val requestItem = if (mainItem.uuid == query.uuid) mainItem else config.findItemForUuid(query.uuid)

                when (requestItem) {
                    is ManifestStreamItem -> if (query.index > 0) {
                        findSegmentForRequest(query, requestItem)
                    } else {
                        requestItem.followReference()
                        requestItem
                    }
                    null -> null
                    else -> requestItem
                }
            }
        }
        // Any miss, including an unknown uuid or an unresolvable segment, gets one failsafe
        // attempt.
        if(streamItem == null){
            streamItem = findFailsafeStream(url)
        }
        if(streamItem != null){
            val now = System.currentTimeMillis()
            // requestedAt records only the first time an item was returned.
            if(streamItem.requestedAt < 0){
                streamItem.requestedAt = now
            }
        }

        return streamItem
    }

    suspend fun getSegmentUrl(url: String): String? {
        // Needs both statuses to be Success. It returns source URLs instead of items, and it has
        // no failsafe fallback.
        if(manifestStatus.value != ParsingStatus.Success || mediaStatus.value != ParsingStatus.Success){
            return  null
        }
        val query = parseRequestUrl(url)
        val requestItem = if (mainItem.uuid == query.uuid) mainItem else config.findItemForUuid(query.uuid)?:return null
        // For MainManifest, return main manifest and stop the execution here
        if (requestItem !is ManifestStreamItem || query.index <= 0) {
            return  requestItem.sourceUrl
        }

        val mediaSegment = findSegmentForRequest(query, requestItem)

        return mediaSegment?.sourceUrl
    }

    fun parseRequestUrl(url: String): SegmentRequest {
        val segmentUrl = if(!url.startsWith("http")){
            val prefix = if (url.startsWith("/")) "" else "/"
            "http://localhost.com$prefix$url"
        }else{
            url
        }

        val httpUrl =  segmentUrl.toHttpUrl()
        var streamId: String? = null
        var index= -1
        var encryption = false
        var video = false
        var metaData = false
        var saneQuery = false
        var timeIndex:Long = -1
        // The parameters sid, eid, mid and misid all write streamId, so only one of them is
        // expected. eid also marks the request as encrypted, and misid marks it as metadata.
        for(param in httpUrl.queryParameterNames){
            when(param){
                "sa" ->  saneQuery = true
                "sid" -> streamId = httpUrl.queryParameter(param)
                "idx" -> {
                    val indexParam = httpUrl.queryParameter(param)
                    // A present but non-numeric idx makes toInt() throw NumberFormatException.
                    index = if (indexParam == null) -1 else indexParam.toInt()
                }
                "eid" -> {
                    streamId = httpUrl.queryParameter(param)
                    encryption = true
                }
                "mid" -> streamId = httpUrl.queryParameter(param)
                "misid" -> {
                    streamId = httpUrl.queryParameter(param)
                    metaData = true
                }
                "isv" -> video = true
                // If we are provided with timeline position to resolve index, we'll use it
                "ts" -> {
                    val timeIndexParam = httpUrl.queryParameter(param)
                    timeIndex = if (timeIndexParam == null) -1 else timeIndexParam.toLong()
                }
            }
        }
        // A resolved ts replaces idx with the 1-based position of the timeline entry whose start
        // time equals ts. For example, start times 0, 4000, 8000 with ts=4000 give index 2. No
        // match gives -2 + 1 = -1.
        if(timeIndex>=0 && streamId!=null) {
            config.findItemForUuid(streamId)?.let { reqStream ->
                val timelineStream = if (reqStream is BitrateStream) reqStream.wrappedItem else reqStream
                val timeline = (timelineStream as? TimelineStreamItem)?.timeline
                if (timeline != null) {
                    index = (timeline.withIndex().firstOrNull { tlSegment -> tlSegment.value.startTime == timeIndex }?.index ?: -2) + 1
                    Logger.Forest.e("Returning index $index for time $timeIndex")
                } else Logger.Forest.e("Timeline parameter in request does not match a dash stream with a timeline")
            }
        }
        when {
            // A request is valid only with the sa flag and a stream id. Anything else throws
            // IllegalArgumentException to the caller.
            saneQuery && streamId != null -> return SegmentRequest(streamId, index, encryption, video, metaData)
            else -> {
                Logger.Forest.w("URL does not appear to be a valid play assure reference: $url")
                throw IllegalArgumentException("Not valid playassure url")
            }
        }
    }

    /**
     * Makes the same reversed walk and level accounting as hasCachedSegment, but returns the
     * matching segment or null.
     */
    suspend fun findProgressiveStream(index: Int, key:String?, contentLength: Long, checkCache:Boolean, level:Int): SegmentStreamItem? {
        var myLevel = level
        if(index>0) {

            // Walk the preferred video streams starting from the last one.
            for (stream in config.progressivePreferredVideoStreams.asReversed()) {
                val targetedSegments = stream.segments
                if (targetedSegments.size >= index) {
                    val targetSegment = targetedSegments[index - 1]

                    // Returning null, If the segment is unavailable. Breaking the progressive check.
                    if (targetSegment.unavailable) return null

                    val routedSegment = SegmentStreamItem(targetSegment, stream.manifestType, stream, cacheManager.sessionId)

                    if (contentLength >= 0) {
                        // myLevel used to handle backup groups.
                        if (stream.bitrate == contentLength) {
                            if (myLevel == 0) {
                                return null
                            }
                        } else if (stream.bitrate < contentLength) {
                            if (myLevel == 0) {
                                return null
                            }

                            // Decrementing the myLevel as we looking for backup level in each
                            // iteration based on the level.
                            myLevel--
                        }
                    }

                    // With checkCache false, presence is decided by cacheManager.resolveCached,
                    // and a cached segment with a different key is logged and skipped.
                    if (!checkCache) {
                        if(cacheManager.resolveCached(routedSegment,true) ) {
                            when {
                                key == routedSegment.encryptionKey -> {
                                    return routedSegment
                                }
                                else -> {
                                    Logger.Forest.d("Alternate stream item $routedSegment found but encryption keys differ")
                                }
                            }
                        }
                    } else if (!routedSegment.isCached() || config.disableCacheRequests || key != routedSegment.encryptionKey) {
                        // ignore
                    } else {
                        // Marks the returned wrapper complete, which findFailsafeStream requires
                        // before it returns a segment.
                        if(!routedSegment.complete){
                            routedSegment.complete = true
                        }
                        return routedSegment
                    }
                }
            }
        }
        return null
    }
}
