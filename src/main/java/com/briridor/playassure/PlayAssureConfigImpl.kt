/*
 * Holds the configuration and live state of a read-ahead video cache. Manifest parsing registers
 * stream items, and the normalize and findAdditionalSubManifestsToParse steps pick which bitrate
 * streams are ready and which one is preferred. Completed downloads flow through
 * postProcessDiskWrite, which updates byte and segment counts and evicts lower-bitrate copies of
 * the same segment. Bitrate statistics switch cacheThrottled on and off,
 * continueReadAheadProcessing reads that flag, and a background network ping can clear it again.
 * Observer reports are serialized through a channel read by a single coroutine, and many accessors
 * synchronize on this instance.
 */
package com.briridor.playassure

import app.cache.CacheJobState
import com.briridor.common.Common
import com.briridor.common.data.ServerSettings
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemProcessingStatus
import com.briridor.common.utility.Logger
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.Synchronized
import kotlin.math.abs
import kotlin.time.TimeSource
import kotlin.time.TimedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import app.manifest.BitrateStream
import app.manifest.CachedSegmentInfo
import app.manifest.CcSubManifest
import app.manifest.DashStreamItem
import app.manifest.FallbackBitrateStream
import app.manifest.ProgressStreamItem
import app.manifest.StreamItem
import app.manifest.StreamSegment
import network.HttpDownloader
import okhttp3.Request
import app.stats.ChartTracker

/**
 * @suppress
 */
class PlayAssureConfigImpl(
    override val playAssureObserver: PlayAssureStatus,
    val processingModePlaceHolder: PlayAssureProcessingMode?,
    override val targetBitrate: Long,
    override val lookAheadSegmentCount: Int,
    override val minimumStartingIndex: Int,
    val lookAheadMaximumVideoSegmentDownloadCountPlaceHolder: Int?,
    val lookAheadBackupVideoLevelPlaceHolder: Int?,
    val playerBackupVideoLevelPlaceHolder: Int?,
    override val lookAheadBehindPlayer: Boolean,
    val requiredCacheMbpsPlaceHolder: Double,
    override val minimumActiveRequestThreshold: Int,
    override val minimumWebServerIdleThreshold: Int,
    override val headroom: Int,
    override val cacheHigherPlayerRequests: Boolean,
    var playAssureLoggingEnabled: Boolean = true,
    var lowestBitrateEnabled: Boolean = false,
    var throttleMinimumObservationCount: Int = 30,
    var throttlePlayerRequestsRequiredForBitrateChange: Int = 5,
    var mirrorSource: Boolean = true
) : PlayAssureConfig {
    /**
     * Defaults to Monitor when no mode is passed in. The init block may switch it to Backstop, and
     * setServerConfigValues replaces it only when the constructor argument was null, so an
     * explicit argument is never overridden by server settings.
     */
    override var processingMode =
        processingModePlaceHolder ?: PlayAssureProcessingMode.Monitor
    /**
     * A null argument means no cap. Int.MAX_VALUE makes
     * lookAheadMaximumVideoSegmentDownloadCountReached always false, while 0 makes it always true.
     */
    override var lookAheadMaximumVideoSegmentDownloadCount =
        lookAheadMaximumVideoSegmentDownloadCountPlaceHolder ?: Int.MAX_VALUE
    /**
     * Falls back to level 0 when not supplied; setServerConfigValues may fill it from server
     * settings later.
     */
    override var lookAheadBackupVideoLevel = lookAheadBackupVideoLevelPlaceHolder ?: 0
    override var playerBackupVideoLevel = playerBackupVideoLevelPlaceHolder ?: 0

    /**
     * A stored value of -1.0 acts as a sentinel that makes the getter derive the threshold from
     * the last requested stream instead of using a fixed number.
     */
    override var requiredCacheMbps: Double = requiredCacheMbpsPlaceHolder
        get() {
            // Example: an effectiveBandwidth of 3_000_000 gives 3.0 Mbps. With no requested stream
            // yet, or a bandwidth of Long.MAX_VALUE, the fallback is 1.5.
            if (field == -1.0) {
                return lastRequestedVideoStream?.let { lastRequestedVideoStream ->
                    if (lastRequestedVideoStream.effectiveBandwidth == Long.MAX_VALUE) {
                        null
                    } else {
                        lastRequestedVideoStream.effectiveBandwidth / 1_000_000.0
                    }
                } ?: 1.5
            }
            // Any value other than -1.0 is returned exactly as configured.
            return field
        }

    @Suppress("MemberVisibilityCanBePrivate")
    val maximumParsingWaitForCompletion = 1.5
    val throttleDataChunkCount = 2

    /**
     * Start time in epoch milliseconds. estimateTimeRemaining measures elapsed download time from
     * it, and it starts at 0.
     */
    internal var startProcessing = 0L
    /**
     * Stays -1 until the complete getter first finds every stream type in use downloaded; it then
     * records that moment.
     */
    internal var finishProcessing = -1L

    /**
     * Only the getter is synchronized. The init block switches this to Target when a positive
     * targetBitrate is given.
     */
    @get:Synchronized
    internal var preferredBitrateSelectionMethod = PlayAssurePreferredBitrateSelectionMethod.Lowest

    /**
     * Its mean is compared with requiredCacheMbps by shouldCacheBeThrottled, and its count and
     * windowSize gate updateCacheStatus.
     */
    internal val bitrateStatistics: ChartTracker

    /**
     * Shared by the stream-management consumer, the report launches and the completion report.
     */
    private val dispatcher = Dispatchers.Default

    /**
     * A positive targetBitrate forces Backstop with Target selection, whatever mode was passed in.
     * lowestBitrateEnabled survives only in Basic mode, so it always ends up false whenever
     * targetBitrate is positive.
     */
    init {
        // This is a process-wide flag on Common, so the most recently constructed instance decides
        // its value.
        Common.SDK_LOGCONFIG_DEBUG_BUILD = playAssureLoggingEnabled
        bitrateStatistics = ChartTracker(throttleMinimumObservationCount, playAssureLoggingEnabled)
        if (targetBitrate > 0) {
            processingMode = PlayAssureProcessingMode.Backstop
            preferredBitrateSelectionMethod = PlayAssurePreferredBitrateSelectionMethod.Target
        }
        if (processingMode != PlayAssureProcessingMode.Basic) {
            lowestBitrateEnabled = false
        }
    }

    /**
     * Changed only through updateDownloadCacheByteCount. Negative increments come from evicting
     * lower-bitrate copies, so the value tracks bytes currently held rather than bytes ever
     * downloaded.
     */
    @get:Synchronized
    var downloadCacheBytes: Long = 0
        private set

    @get:Synchronized
    @set:Synchronized
    internal var lookAheadSegmentDownloadCount: Int = 0
        set(value) {
            // The reached flag is recomputed on every write and becomes true exactly when the new
            // count equals the maximum.
            field = value
            lookAheadMaximumVideoSegmentDownloadCountReached =
                value == lookAheadMaximumVideoSegmentDownloadCount
        }

    /**
     * Latched to true by the usePreferredBitrate getter, and nothing in this class resets it.
     */
    private var encryptionKeysDiffer: Boolean = false
    /**
     * Remembers the first fallback stream passed to registerInlineVideoStream; later registrations
     * do not replace it.
     */
    private var defaultStream: BitrateStream? = null

    @get:Synchronized
    @set:Synchronized
    internal var playerThrottled: Boolean = false
        set(value) {
            // The observer hears only real transitions, so setting the same value repeatedly
            // produces no duplicate reports.
            if (value != field) {
                field = value
                playAssureObserver.reportPlaybackThrottled(value)
            }
        }

    /**
     * Each transition closes the running reaction timer, adds its milliseconds to one total and
     * restarts the timer. Leaving the throttled state adds to suspension; leaving the unthrottled
     * state adds to resumption. Trace: the first change to true at t=1000 only starts the timer. A
     * change to false at 4000 adds 3000 to suspension and makes reactions 1. A change to true at
     * 6000 adds 2000 to resumption and makes reactions 2.
     */
    private var cacheThrottled: Boolean = false
        @Synchronized
        set(value) {
            if (value != field) {
                if (cacheReactionTimer != -1L) {
                    val duration = System.currentTimeMillis() - cacheReactionTimer
                    cacheReactions++
                    if (field) {
                        cacheSuspensionDuration += duration.toDouble()
                        if (playAssureLoggingEnabled) {
                            Logger.Forest.v("Stopped timer to track cache suspension. Current mean is ${String.format("%.3f", bitrateStatistics.mean)}.")
                        }
                    } else {
                        cacheResumptionDuration += duration.toDouble()
                        if (playAssureLoggingEnabled) {
                            Logger.Forest.v("Stopped timer to track cache resumption. Current mean is ${String.format("%.3f", bitrateStatistics.mean)}.")
                        }
                    }
                } else if (cacheSuspensionDuration != 0.0 || cacheResumptionDuration != 0.0 || field) {
                    // The timer is not running only before the first transition, so existing
                    // totals or a throttled state at that point are unexpected and get logged.
                    Logger.Forest.w("Expected cache reaction timer to be running!")
                }

                field = value
                cacheReactionTimer = System.currentTimeMillis()
            }
        }

    @get:Synchronized
    @set:Synchronized
    internal var cacheReactions = 0

    @get:Synchronized
    @set:Synchronized
    internal var cacheSuspensionDuration = 0.0

    @get:Synchronized
    @set:Synchronized
    internal var cacheResumptionDuration = 0.0

    /**
     * The backing field is never read; the getter computes the result each time. Example: a
     * suspension total of 3000 ms with 2 reactions gives 3000 / 1000 / 2 = 1.5 seconds.
     */
    var averageCacheSuspensionDuration = 0.0
        get() {
            val reactions = cacheReactions
            if (reactions > 0) {
                return cacheSuspensionDuration / 1000.0 / reactions.toDouble()
            }
            return 0.0
        }

    /**
     * isHls and mpdDuration (in milliseconds) choose and feed the duration-based estimate in
     * estimateTimeRemaining.
     */
    var isHls = true
    var mpdDuration: Long = 0

    var averageCacheResumptionDuration = 0.0
        get() {
            // While throttled, one reaction is left out of the divisor. Continuing the trace above
            // at t=6000, while throttled with reactions 2 and a resumption total of 2000 ms, the
            // result is 2000 / 1000 / 1 = 2.0 seconds.
            val reactions = if (cacheThrottled) cacheReactions - 1 else cacheReactions
            if (reactions > 0) {
                return cacheResumptionDuration / 1000.0 / reactions.toDouble()
            }
            return 0.0
        }

    /**
     * -1 means no transition has happened yet; the cacheThrottled setter starts the timer on its
     * first change.
     */
    @get:Synchronized
    @set:Synchronized
    internal var cacheReactionTimer = -1L

    /**
     * Keeps at most one bandwidth ping running. continueReadAheadProcessing sets it before
     * launching the ping, and pingNetworkForBandwidth clears it when done.
     */
    private var networkPingForBandwidthStarted = false

    @get:Synchronized
    @set:Synchronized
    internal var lookAheadMaximumVideoSegmentDownloadCountReached: Boolean = false
        get() {
            // The two extreme limits override the stored flag: a limit of 0 always reports
            // reached, and Int.MAX_VALUE never does.
            return when (lookAheadMaximumVideoSegmentDownloadCount) {
                0 -> true
                Int.MAX_VALUE -> false
                else -> field
            }
        }

    private var queuesSuspended = false

    // Processing helpers
    internal val processingRequiresThrottling: Boolean
        get() = processingMode == PlayAssureProcessingMode.Monitor ||
            processingMode == PlayAssureProcessingMode.Backstop

    /**
     * Keyed by uuid, so registering a second item with the same uuid replaces the first one.
     */
    private val streamItemDictionary: MutableMap<String, StreamItem> = mutableMapOf()
    internal val videoStreams: MutableSet<BitrateStream> = mutableSetOf()
    internal val audioStreams: MutableSet<StreamItem> = mutableSetOf()
    internal val subtitleStreams: MutableSet<StreamItem> = mutableSetOf()

    // Stream item areas used for cache processing
    internal var progressivePreferredVideoStreams = listOf<BitrateStream>()
    /**
     * Maps each codecs string to the lowest-bandwidth stream using it. It is filled only when
     * lowestBitrateEnabled is set.
     */
    internal var preferredStreamForCacheByCodecsLookup = mapOf<String, BitrateStream>()

    private var _preferredVideoStream: BitrateStream? = null

    /**
     * In Monitor and Backstop the stored stream is returned. In Basic mode it is derived instead:
     * the lowest stream with the same codecs as the last request, returned only when
     * lowestBitrateEnabled is set and that stream's segments have been parsed; otherwise null.
     */
    internal var preferredVideoStream: BitrateStream?
        get() {
            return if (processingRequiresThrottling) {
                if (_preferredVideoStream == null) {
                    Logger.Forest.e("Preferred active bitrate is not set")
                }
                _preferredVideoStream
            } else {
                lastRequestedVideoStream?.let {
                    if (lowestBitrateEnabled) {
                        preferredStreamForCacheByCodecsLookup[it.codecs].let { stream ->
                            if (stream == null) {
                                Logger.Forest.e("Preferred active bitrate is not set")
                                null
                            } else if (stream.segments.size == 0) {
                                Logger.Forest.e("No segments found for Preferred active bitrate stream. It is likely the sub-manifest has not been parsed")
                                null
                            } else {
                                stream
                            }
                        }
                    } else {
                        null
                    }
                }
            }
        }
        set(stream) {
            // Every assignment, including null or the same stream, cancels all three cache jobs so
            // that none keeps downloading at the old bitrate.
            _preferredVideoStream = stream
            cancelCacheProcessingJobs(CacheJobState.CancellationReason.NEW_BITRATE)
        }

    /**
     * Set by bitrateSelected inside the channel consumer. Derived thresholds, active-stream lookup
     * and time estimates all key off it.
     */
    internal var lastRequestedVideoStream: BitrateStream? = null

    var networkUnacceptable: Boolean = false
    var disableCacheDownloads: Boolean = false
    var disableCacheRequests: Boolean = false
    /**
     * Must be set before segmentForPreferredBitrate builds a segment, because that method
     * dereferences it with !!.
     */
    var cacheInstanceId: String? = null

    internal var manifestHash: String = "unknown"

    /**
     * One slot per segment index holding how many bitrate levels count as cached there, with 0
     * meaning not yet. It is allocated lazily, and cachedSegmentsCount counts the slots that have
     * been filled.
     */
    internal var cachedSegments = mutableListOf<Int>()
    private var cachedSegmentsCount = 0

    @get:Synchronized
    @set:Synchronized
    internal var lastVideoSegmentRequested: StreamSegment? = null

    @get:Synchronized
    @set:Synchronized
    internal var lastAudioSegmentRequested: StreamSegment? = null

    @get:Synchronized
    @set:Synchronized
    internal var lastOtherSegmentRequested: StreamSegment? = null

    // Additional control
    internal var videoStreamCacheProcessingControl = CacheJobState("Video Stream")
    internal var audioStreamCacheProcessingControl = CacheJobState("Audio Stream")
    internal var otherStreamCacheProcessingControl = CacheJobState("Subtitle\\CC\\Other Stream")

    // Stream updates are queued and applied one at a time by a single consumer
    internal val streamManagementChannel: Channel<() -> Unit> by lazy {
        val channel = Channel<() -> Unit>()
        startStreamManagementChannel()
        channel
    }

    /**
     * Built on first read from progressivePreferredVideoStreams and cached. Example: bandwidths
     * 800000 and 2400000 give "800000,2400000". A read before that list is filled leaves the field
     * empty, so a later read builds it again; once built, later rebuilds of the list are not
     * reflected.
     */
    internal var availableBitrates: String = ""
        get() {
            if (field.isEmpty()) {
                progressivePreferredVideoStreams.forEach {
                    if (field.isEmpty()) {
                        field = "${it.bandwidth}"
                    } else {
                        field += ",${it.bandwidth}"
                    }
                }
            }
            return field
        }
        private set

    /**
     * Returns true once stream items have started downloading and every stream type in use has been downloaded.
     */
    internal var complete: Boolean = false
        @Synchronized
        get() {
            // Once true, the flag never goes back, so the scan below runs only until completion is
            // first seen.
            if (!field) {
                var started = false
                var bitrate = false
                var audio = false
                var cc = false
                var iframe = false
                var downloadBitrate = false
                var downloadAudio = false
                var downloadCC = false
                var downloadIframe = false
                streamItemDictionary.entries.forEach {
                    with(it.value) {
                        // Items with a negative expectedLength are skipped and do not count as
                        // started.
                        if (expectedLength < 0) {
                            return@with
                        }
                        started = true
                        when (manifestType) {
                            ManifestType.ManifestTypeBitrate -> {
                                bitrate = true
                                if (isDownloaded()) {
                                    downloadBitrate = true
                                }
                            }
                            ManifestType.HlsManifestTypeIframe -> {
                                iframe = true
                                if (isDownloaded()) {
                                    downloadIframe = true
                                }
                            }
                            ManifestType.ManifestTypeAudio -> {
                                audio = true
                                if (isDownloaded()) {
                                    downloadAudio = true
                                }
                            }
                            ManifestType.ManifestTypeCC -> {
                                cc = true
                                if (isDownloaded()) {
                                    downloadCC = true
                                }
                            }
                            ManifestType.ManifestTypeApplication -> {
                                TODO("DASH not supported at this time.")
                            }
                            else -> {
                            }
                        }
                    }
                }
                if (!started || streamItemDictionary.size == 0) {
                    return field
                }
                // Each stream type present needs at least one downloaded item, not all of them.
                // For example, two bitrate items with only one downloaded, plus a downloaded audio
                // item, already count as complete.
                if (bitrate && !downloadBitrate) {
                    return field
                }
                if (audio && !downloadAudio) {
                    return field
                }
                if (cc && !downloadCC) {
                    return field
                }
                if (iframe && !downloadIframe) {
                    return field
                }
                field = true
                finishProcessing = System.currentTimeMillis()
                // The final report is launched on a separate coroutine because sending it through
                // the channel suspends and this getter runs while holding the lock.
                CoroutineScope(dispatcher).launch {
                    otherProgress()
                }
            }
            return field
        }
        private set

    private fun startStreamManagementChannel() {
        CoroutineScope(dispatcher).launch {
            // The loop runs each queued operation on this one coroutine and ends when cleanUp
            // closes the channel.
            streamManagementChannel.consumeEach {
                processStreamUpdate(it)
            }
        }
    }

    /**
     * Needs a last requested stream whose first segment is a CachedSegmentInfo. It fetches up to 3
     * ranged requests of that segment. The 3000 ms limit is checked only before each ping starts,
     * so the last ping may finish later.
     */
    private fun pingNetworkForBandwidth(downloadManager: HttpDownloader) {
        val url = lastRequestedVideoStream?.let {
            val segment = it.segments[0] as CachedSegmentInfo
            segment.getSegmentUrl()
        }
        url?.let {
            var pingCount = 3
            val pingTimeoutThreshold = 3000L
            var lengthSum = 0L
            var timeSum = 0L
            val pingSequenceStartTime = System.currentTimeMillis()
            while (pingCount > 0 &&
                System.currentTimeMillis() - pingSequenceStartTime < pingTimeoutThreshold
            ) {
                val markedTime = TimeSource.Monotonic.markNow()
                val pingItemRequest = Request.Builder()
                    .url(it)
                    .addHeader("Range", "bytes=1-100000")
                    .build()
                var pingContentLength = 0L
                try {
                    downloadManager.client.newCall(pingItemRequest).execute().use { response ->
                        if (response.isSuccessful) {
                            pingContentLength = HttpDownloader.parseContentLength(response)
                        } else {
                            Logger.Forest.e("GET request failed with HTTP error code ${response.code}, URL: $url")
                        }
                    }
                } catch (e: IOException) {
                    // A network error or timeout counts as a ping that returned no data.
                    Logger.Forest.e("GET request failed with ${e.message}, URL: $url")
                }
                val (length, duration) = TimedValue(
                    pingContentLength,
                    markedTime.elapsedNow()
                )
                // Any ping that returns no length aborts the whole sequence and discards what was
                // measured. This includes HTTP errors and IOExceptions, which both leave the
                // length at 0.
                if (length > 0) {
                    pingCount--
                    lengthSum += length
                    timeSum += duration.inWholeMilliseconds
                } else {
                    Logger.Forest.v("No data returned pinging $url for network bandwidth.")
                    pingCount = 0
                    lengthSum = 0L
                    break
                }
            }

            // An aborted run also leaves pingCount at 0, so the lengthSum check is what rejects
            // it. A timeout leaves pingCount above 0, and a total time of 0 ms is skipped to avoid
            // dividing by zero. Example: 300000 bytes over 400 ms gives 300000 * 8 / 0.4 / 1e6 =
            // 6.0 Mbps, which beats the 1.5 default and clears cacheThrottled.
            if (pingCount == 0 && lengthSum > 0 && timeSum > 0) {
                val seconds = timeSum / 1000.0
                val estimatedMbps = lengthSum * 8.0 / seconds / 1_000_000
                if (estimatedMbps > requiredCacheMbps) {
                    cacheThrottled = false
                    if (playAssureLoggingEnabled) {
                        Logger.Forest.v(
                            StringBuilder()
                                .append("Network ping reported sufficient bandwidth of ")
                                .append(String.format("%.3f", estimatedMbps))
                                .append(" Mbps in ")
                                .append(String.format("%.3f", seconds))
                                .append(" seconds. Required bandwidth is ")
                                .append(String.format("%.3f", requiredCacheMbps))
                                .append(", enabling cache.")
                                .toString()
                        )
                    }
                } else if (playAssureLoggingEnabled) {
                    Logger.Forest.v(
                        StringBuilder()
                            .append("Network ping reported insufficient bandwidth of ")
                            .append(String.format("%.3f", estimatedMbps))
                            .append(" Mbps in ")
                            .append(String.format("%.3f", seconds))
                            .append(" seconds. Required bandwidth is ")
                            .append(String.format("%.3f", requiredCacheMbps))
                            .append(", cache is still disabled.")
                            .toString()
                    )
                }
            }
        }
        // Cleared on every path so the next throttled check can start another ping.
        networkPingForBandwidthStarted = false
    }

    /**
     * Requires at least one registered video stream, since first() throws on an empty set. It
     * marks the first stream in set order as ready and drops to Basic with the lowest bitrate
     * turned off, so usePreferredBitrate then depends only on the throttling modes.
     */
    private fun resetToDefaultProcessing() {
        videoStreams.first().markReady()
        processingMode = PlayAssureProcessingMode.Basic
        lowestBitrateEnabled = false
        Logger.Forest.v("After resetting to default processing, current PlayAssure configuration:\n$this")
    }

    /**
     * Collects every registered video stream whose codecs match the last request, and returns an
     * empty set before any request is recorded. The requested stream is included only if it was
     * itself registered.
     */
    internal fun findCurrentActiveBitrates(): MutableSet<BitrateStream> {
        val activeStreams = mutableSetOf<BitrateStream>()
        if (lastRequestedVideoStream != null) {
            videoStreams.forEach { stream ->
                if (lastRequestedVideoStream!!.codecs == stream.codecs) {
                    activeStreams.add(stream)
                }
            }
        }
        return activeStreams
    }

    /**
     * Builds a status snapshot for the observer. bitrateChange chooses between the bitrate-change
     * and progress callbacks.
     */
    internal fun report(activeStreams: Set<BitrateStream>, bitrateChange: Boolean) {
        val info = PlayAssureStatusInfoImpl(this)

        activeStreams.forEach { stream ->
            info.iVideoStreams.add(
                PlayAssureStatusInfoVideoStream(
                    stream.segments.size,
                    stream.videoWidth,
                    stream.videoHeight,
                    stream.bandwidth,
                    stream.codecs,
                    stream.resolution,
                    processingRequiresThrottling && preferredVideoStream?.let {
                        // Because && binds looser than ?:, the preferred getter is called only in
                        // Monitor and Backstop. A stream is flagged as preferred when its
                        // effective bandwidth matches that of the preferred stream.
                        it.effectiveBandwidth == stream.effectiveBandwidth
                    } ?: false,
                    stream.isFlagged
                )
            )
        }

        // Only ProgressStreamItem audio entries and CcSubManifest or DashStreamItem subtitle
        // entries are reported; any other type is logged and left out.
        audioStreams.forEach { stream ->
            when (stream) {
                is ProgressStreamItem -> {
                    info.iAudioStreams.add(
                        PlayAssureStatusInfoAudioStream(
                            stream.segments.size,
                            stream.downloadedCount,
                            stream.representationId
                        )
                    )
                }
                else -> {
                    Logger.Forest.w("Unrecognised stream item type in audio reporting")
                }
            }
        }

        subtitleStreams.forEach { stream ->
            when (stream) {
                is CcSubManifest -> {
                    info.iSubTitles.add(
                        PlayAssureStatusInfoSubtitleStream(
                            stream.segments.size,
                            stream.downloadedCount,
                            stream.language ?: "unknown"
                        )
                    )
                }
                is DashStreamItem -> {
                    info.iSubTitles.add(
                        PlayAssureStatusInfoSubtitleStream(
                            stream.segments.size,
                            stream.downloadedCount,
                            stream.language
                        )
                    )
                }
                else -> {
                    Logger.Forest.w("Unrecognised stream item type in subtitle reporting")
                }
            }
        }

        if (bitrateChange) {
            playAssureObserver.bitrateChangeReported(info)
        } else {
            playAssureObserver.progressReported(info)
        }
    }

    /**
     * Handles only non-key video bitrate segments. The lock covers just the launch; the walk runs
     * later on the IO dispatcher without it.
     */
    @Synchronized
    private fun clearCacheOfLowerBitrates(streamItem: StreamItem) {
        (streamItem as? StreamSegment)?.let { completedSegment ->
            if (completedSegment.manifestType == ManifestType.ManifestTypeBitrate &&
                completedSegment.video &&
                !completedSegment.key
            ) {
                CoroutineScope(Dispatchers.IO).launch {
                    // Walks the ready streams in ascending order and stops at the completed
                    // segment's own stream, so only lower bitrates are evicted. Example: with
                    // streams [800k, 1.6M, 3.2M], completing segment 5 of 1.6M removes entry 4 of
                    // the 800k stream, because segment indices are 1-based.
                    progressivePreferredVideoStreams.forEach { stream ->
                        if (stream.uuid != completedSegment.parent.uuid) {
                            if (completedSegment.index - 1 < stream.segments.size) {
                                val cachedSegment =
                                    stream.segments[completedSegment.index - 1] as CachedSegmentInfo
                                cachedSegment.parent?.let {
                                    val count = it.remove()
                                    if (count != 0L) {
                                        val fileSize = cachedSegment.downloadedSize
                                        if (fileSize == 0L) {
                                            if (playAssureLoggingEnabled) {
                                                Logger.Forest.v("Clearing cache of lower bitrate but filesize for segment $it was not set.")
                                            }
                                        } else {
                                            // The size is negated rather than zeroed, so it marks
                                            // the entry as replaced while keeping its magnitude.
                                            // updateSegmentsCached treats any value of 0 or below
                                            // as not cached.
                                            cachedSegment.downloadedSize = fileSize * -1
                                            if (playAssureLoggingEnabled) {
                                                Logger.Forest.v("Cache segment replaced by higher bitrate segment.\nNew: $completedSegment\nOld: $it")
                                            }
                                        }
                                        // The count returned by remove() is subtracted from the
                                        // cache byte total.
                                        updateDownloadCacheByteCount(count * -1)
                                    }
                                    // Clearing the parent prevents the same file from being
                                    // removed and subtracted a second time.
                                    cachedSegment.parent = null
                                }
                            }
                        } else {
                            return@launch
                        }
                    }
                }
            }
        }
    }

    override val mode: String
        get() {
            return when (processingMode) {
                PlayAssureProcessingMode.Basic -> {
                    "Basic"
                }
                PlayAssureProcessingMode.Monitor -> {
                    "Monitor"
                }
                PlayAssureProcessingMode.Backstop -> {
                    "Backstop"
                }
            }
        }

    /**
     * Produces one "name: value" line per setting. requiredCacheMbps goes through its getter, so a
     * derived value is shown rather than -1.0.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("playAssureLoggingEnabled").append(": ").append(playAssureLoggingEnabled)
            .append("\n")
        sb.append("processingMode").append(": ").append(mode)
            .append("\n")
        sb.append("lowestBitrateEnabled").append(": ").append(lowestBitrateEnabled)
            .append("\n")
        sb.append("targetBitrate").append(": ").append(targetBitrate)
            .append("\n")
        sb.append("lookAheadSegmentCount").append(": ").append(lookAheadSegmentCount)
            .append("\n")
        sb.append("minimumStartingIndex").append(": ").append(minimumStartingIndex)
            .append("\n")
        sb.append("lookAheadMaximumVideoSegmentDownloadCount").append(": ")
            .append(lookAheadMaximumVideoSegmentDownloadCount)
            .append("\n")
        sb.append("lookAheadBackupVideoLevel").append(": ").append(lookAheadBackupVideoLevel)
            .append("\n")
        sb.append("playerBackupVideoLevel").append(": ").append(playerBackupVideoLevel)
            .append("\n")
        sb.append("lookAheadBehindPlayer").append(": ").append(lookAheadBehindPlayer)
            .append("\n")
        sb.append("requiredCacheMbps").append(": ").append(requiredCacheMbps)
            .append("\n")
        sb.append("minimumActiveRequestThreshold").append(": ").append(minimumActiveRequestThreshold)
            .append("\n")
        sb.append("minimumWebServerIdleThreshold").append(": ").append(minimumWebServerIdleThreshold)
            .append("\n")
        sb.append("throttleMinimumObservationCount").append(": ")
            .append(throttleMinimumObservationCount)
            .append("\n")
        sb.append("throttlePlayerRequestsRequiredForBitrateChange").append(": ")
            .append(throttlePlayerRequestsRequiredForBitrateChange).append("\n")
        sb.append("headroom").append(": ").append(headroom).append("\n")
        sb.append("mirrorSource").append(": ").append(mirrorSource).append("\n")
        sb.append("cacheHigherPlayerRequests").append(": ").append(cacheHigherPlayerRequests)
            .append("\n")
        return sb.toString()
    }

    /**
     * Runs the queued operation on the consumer coroutine; this is the only place channel
     * operations execute.
     */
    private fun processStreamUpdate(operation: () -> Unit) {
        operation()
    }

    /**
     * Fills only the settings that were not passed to the constructor. This can replace the
     * Backstop mode chosen in init when no mode argument was given.
     */
    fun setServerConfigValues(settings: ServerSettings) {
        if (processingModePlaceHolder == null) {
            // The server value is used as an ordinal into the enum's declaration order, and an
            // index outside that range throws.
            processingMode = PlayAssureProcessingMode.values()[settings.playAssureProcessingMode]
        }
        if (lookAheadMaximumVideoSegmentDownloadCountPlaceHolder == null) {
            lookAheadMaximumVideoSegmentDownloadCount = settings.lookAheadMaxSegmentCount
        }
        if (lookAheadBackupVideoLevelPlaceHolder == null) {
            lookAheadBackupVideoLevel = settings.lookAheadBackupLevel
        }
        if (playerBackupVideoLevelPlaceHolder == null) {
            playerBackupVideoLevel = settings.playerBackupLevel
        }
        Logger.Forest.v("After setting server values, current PlayAssure configuration:\n$this")
    }

    /**
     * Register an instance of a stream item from a manifest that will be cached.
     * @suppress
     */
    @Synchronized
    internal fun addStreamItem(item: StreamItem) {
        // Replaces any item already stored under the same uuid.
        streamItemDictionary[item.uuid] = item
    }

    /**
     * Locate a stream item that is in use.
     * @param [uuid] A valid uuid for a stream item in the controller
     * @return The [StreamItem] matching [uuid] or null if not found
     * @suppress
     */
    @Synchronized
    internal fun findItemForUuid(uuid: String): StreamItem? {
        return streamItemDictionary.get(uuid)
    }

    @Synchronized
    internal fun registerVideoStream(stream: BitrateStream) {
        videoStreams.add(stream)
        Logger.Forest.v("Registered video stream with uuid ${stream.uuid}, bitrate ${stream.effectiveBandwidth}")
    }

    @Synchronized
    internal fun registerAudioStream(stream: StreamItem) {
        // Registering a stream whose manifest type does not match the target set throws
        // IllegalStateException and leaves the set unchanged.
        if (stream.manifestType == ManifestType.ManifestTypeAudio) {
            audioStreams.add(stream)
        } else {
            throw IllegalStateException("Stream registered as wrong type")
        }
    }

    @Synchronized
    internal fun registerSubtitleStream(stream: StreamItem) {
        if (stream.manifestType == ManifestType.ManifestTypeCC) {
            subtitleStreams.add(stream)
        } else {
            throw IllegalStateException("Stream registered as wrong type")
        }
    }

    /**
     * This method is not synchronized, unlike the other registration methods. It always falls back
     * to Basic processing, and the stream marked ready is the first in set order, which may not be
     * this one.
     */
    internal fun registerInlineVideoStream(stream: FallbackBitrateStream) {
        videoStreams.add(stream)
        if (defaultStream == null) {
            defaultStream = stream
        }
        resetToDefaultProcessing()
    }

    /**
     * Updates the download cache tracking with [increment] bytes added (or removed, if negative).
     * @suppress
     */
    @Synchronized
    fun updateDownloadCacheByteCount(increment: Long) {
        // Negative increments are used when evicted lower-bitrate files are removed from the
        // cache.
        downloadCacheBytes += increment
    }

    /**
     * index is used directly as a list position here. The slot list is sized from the first
     * registered video stream's segment count on the first call, provided a video stream exists.
     */
    internal fun updateSegmentsCached(index: Int) {
        // Initialize list if first segment cached
        if (cachedSegments.size == 0 &&
            videoStreams.size > 0
        ) {
            cachedSegments =
                MutableList(videoStreams.iterator().next().segments.size) { 0 }
        }
        // Find number of files cached for this segment.
        var filesCached = 1
        if (progressivePreferredVideoStreams.size > 0) {
            filesCached = progressivePreferredVideoStreams.size
            // Walks from the highest bitrate downward, losing one level for each stream whose copy
            // is not downloaded and stopping at the first that is. The result is the 1-based level
            // of the highest downloaded copy: with 3 streams, if the top is missing and the middle
            // is present, the result is 2. With no ready streams the count stays at 1.
            for (stream in progressivePreferredVideoStreams.asReversed()) {
                if ((stream.segments[index] as CachedSegmentInfo).downloadedSize <= 0) {
                    filesCached--
                } else {
                    break
                }
            }
        }

        // If segment isn't yet cached, increment counter
        if (cachedSegments[index] == 0) {
            cachedSegmentsCount++
        }

        // Update cache status
        cachedSegments[index] = filesCached

        // Once every segment is cached, mark the lowest bitrate cached throughout
        if (cachedSegments.size == cachedSegmentsCount) {
            // Once every slot is filled, the minimum level over all segments is the highest
            // bitrate level cached throughout. Example: slots [3, 2, 3] give level 2, so the
            // stream at position 1 is marked.
            var bitrateIndex = progressivePreferredVideoStreams.size
            cachedSegments.forEach {
                if (it > 0) {
                    bitrateIndex = kotlin.math.min(bitrateIndex, it)
                } else {
                    Logger.Forest.e("Expected cached segment list value to be non-zero!")
                    return
                }
            }

            progressivePreferredVideoStreams[bitrateIndex - 1].processingStatus =
                StreamItemProcessingStatus.AllSegmentsWithSomeAlternativeSegmentsDownloaded
        }
    }

    internal fun updateCacheStatus() {
        // Nothing changes until the statistics window is full; after that each call re-decides,
        // and the setter records the timing.
        if (bitrateStatistics.count >= bitrateStatistics.windowSize) {
            cacheThrottled = shouldCacheBeThrottled()
        }
    }

    internal fun shouldCacheBeThrottled(): Boolean {
        // Example: a mean of 1.2 against a required 1.5 Mbps means the cache is throttled.
        return bitrateStatistics.mean < requiredCacheMbps
    }

    /**
     * Streams are sorted by bandwidth and each is compared with the one just before it. A repeated
     * bitrateManifest makes the stream a child of the last distinct ready stream, so segments are
     * tracked once. Example: 1M(a), 2M(a), 3M(b) gives 2M the parent 1M, while 1M and 3M are
     * marked ready. With one stream or none, processing resets instead.
     */
    internal fun normalizeDuplicateHLSPlaylistsForBitrate() {
        if (videoStreams.size > 1) {
            var previousVideoStream: BitrateStream? = null
            var lastActiveVideoStream: BitrateStream? = null
            for (stream in videoStreams.sortedBy { it.bandwidth }) {
                if (previousVideoStream != null &&
                    previousVideoStream.bitrateManifest == stream.bitrateManifest
                ) {
                    stream.parent = lastActiveVideoStream
                    Logger.Forest.d(
                        "Duplicate playlist found for ${stream.bitrateManifest} at bitrate ${stream.bandwidth}" +
                            ". Using sibling video stream with bitrate ${lastActiveVideoStream?.bandwidth} to track segments"
                    )
                } else {
                    stream.markReady()
                    lastActiveVideoStream = stream
                }
                previousVideoStream = stream
            }
        } else {
            resetToDefaultProcessing()
        }
    }

    /**
     * DASH streams also need equal bandwidth to count as duplicates, so the same manifest at
     * different bitrates stays separate.
     */
    internal fun normalizeDuplicateDASHPlaylistsForBitrate() {
        if (videoStreams.size > 1) {
            var previousVideoStream: BitrateStream? = null
            var lastActiveVideoStream: BitrateStream? = null
            for (stream in videoStreams.sortedBy { it.bandwidth }) {
                if (previousVideoStream != null &&
                    previousVideoStream.bitrateManifest == stream.bitrateManifest &&
                    previousVideoStream.bandwidth == stream.bandwidth
                ) {
                    stream.parent = lastActiveVideoStream
                    Logger.Forest.d(
                        "Duplicate playlist found for ${stream.bitrateManifest} at bitrate ${stream.bandwidth}" +
                            ". Using sibling video stream with bitrate ${lastActiveVideoStream?.bandwidth} to track segments"
                    )
                } else {
                    stream.markReady()
                    lastActiveVideoStream = stream
                }
                previousVideoStream = stream
            }
        } else {
            resetToDefaultProcessing()
        }
    }

    /**
     * Rebuilds the ready-stream list and the per-codec lowest lookup, and returns the ready
     * streams for parsing. If the coroutine is cancelled, the loop stops and the partial lists are
     * still published.
     */
    internal suspend fun findAdditionalSubManifestsToParse(): List<BitrateStream> {
        val subManifests = mutableListOf<BitrateStream>()
        var closestTargetVariance = Long.MAX_VALUE
        var targetFound = false
        val builtProgressivePreferredVideoStreams = mutableListOf<BitrateStream>()
        val newPreferredStreamForCacheByCodecsLookup = mutableMapOf<String, BitrateStream>()

        // Sub-manifests are processed from lowest to highest bitrate
        for (stream in videoStreams.sortedBy { it.bandwidth }) {
            if (!coroutineContext.isActive) {
                break
            }

            if (lowestBitrateEnabled &&
                newPreferredStreamForCacheByCodecsLookup[stream.codecs] == null
            ) {
                newPreferredStreamForCacheByCodecsLookup[stream.codecs] = stream
            }

            if (stream.isReady()) {
                subManifests.add(stream)
                builtProgressivePreferredVideoStreams.add(stream)
                if (processingRequiresThrottling &&
                    processingMode == PlayAssureProcessingMode.Backstop
                ) {
                    when (preferredBitrateSelectionMethod) {
                        PlayAssurePreferredBitrateSelectionMethod.Target -> {
                            // Only select target stream if the manifest could be parsed
                            val variance = abs(targetBitrate - stream.effectiveBandwidth)
                            // Picks the ready stream nearest the target. The strict < keeps the
                            // lower stream when two are equally close. Example: a target of
                            // 2_000_000 with 1.2M, 1.8M and 2.5M gives variances of 800k, 200k and
                            // 500k, so 1.8M is chosen. Each assignment cancels the cache jobs.
                            if (!targetFound || variance < closestTargetVariance) {
                                targetFound = true
                                preferredVideoStream = stream
                                closestTargetVariance = variance
                            }
                        }
                        PlayAssurePreferredBitrateSelectionMethod.Lowest -> {
                            // Nothing to do here
                        }
                        else -> throw IllegalStateException("Bitrate selection method has not been implemented")
                    }
                }
            }
        }
        progressivePreferredVideoStreams = builtProgressivePreferredVideoStreams.toList()
        preferredStreamForCacheByCodecsLookup = newPreferredStreamForCacheByCodecsLookup.toMap()
        if (processingRequiresThrottling) {
            if (processingMode == PlayAssureProcessingMode.Backstop &&
                preferredBitrateSelectionMethod == PlayAssurePreferredBitrateSelectionMethod.Target
            ) {
                // Needs at least one ready stream, since last() and [0] throw on an empty list. A
                // target equal to the highest bitrate leaves no lower level to fall back to, so
                // processing reverts to Basic.
                if (preferredVideoStream == progressivePreferredVideoStreams.last()) {
                    // Will not be possible to reduce bitrate
                    preferredVideoStream = null
                    processingMode = PlayAssureProcessingMode.Basic
                    Logger.Forest.d("Target backstop bitrate selected matches maximum bitrate. Reverting to automatic processing")
                } else {
                    preferredVideoStream ?: throw IllegalStateException("Preferred video stream has not been set")
                    Logger.Forest.d("Using bitrate of preferred video stream for Backstop processing")
                }
            } else {
                // Monitor, and Backstop with Lowest selection, use the lowest ready stream.
                preferredVideoStream = progressivePreferredVideoStreams[0]
                Logger.Forest.d(
                    "Using bitrate of preferred video stream for " + (if (processingMode == PlayAssureProcessingMode.Monitor) "Monitor" else "Basic") + " processing"
                )
            }
        }
        return subManifests
    }

    /**
     * The caller suspends until the consumer accepts the operation, because withContext waits for
     * its child launch and the send rendezvouses. The operation registers the stream if it is new,
     * records it as the last request and reports a bitrate change.
     */
    internal suspend fun bitrateSelected(videoStream: BitrateStream) = withContext(dispatcher) {
        launch {
            streamManagementChannel.send {
                if (!videoStreams.contains(videoStream)) {
                    videoStreams.add(videoStream)
                }
                Logger.Forest.v("Reporting bitrate for stream selected. Bitrate: ${videoStream.bandwidth}")
                lastRequestedVideoStream = videoStream
                val list = findCurrentActiveBitrates()
                if (list.size == 0)
                    list.add(videoStream)
                report(list, true)
            }
        }
    }

    internal suspend fun bitrateProgress(videoStream: BitrateStream) = withContext(dispatcher) {
        launch {
            streamManagementChannel.send {
                // When no bitrate is active, the given stream is reported so the list is never empty.
                val list = findCurrentActiveBitrates()
                if (list.size == 0)
                    list.add(videoStream)
                report(list, false)
            }
        }
    }

    /**
     * Unlike the two reports above, the active list may be empty here, for example before any
     * bitrate has been requested.
     */
    internal suspend fun otherProgress() = withContext(dispatcher) {
        launch {
            streamManagementChannel.send { report(findCurrentActiveBitrates(), false) }
        }
    }

    internal suspend fun postProcessDiskWrite(
        streamItem: StreamItem,
        bytesDownloaded: Long,
        forCache: Boolean
    ) {
        // Metrics are counted before eviction so the new segment's bytes are added before lower
        // copies are subtracted.
        updateSegmentMetrics(streamItem, bytesDownloaded, forCache)
        clearCacheOfLowerBitrates(streamItem)
    }

    internal suspend fun updateSegmentMetrics(
        streamItem: StreamItem,
        bytesDownloaded: Long,
        forCache: Boolean
    ) {
        // Bytes are added on every write, whether or not it is for the cache. Segment counting
        // goes to the parent ProgressStreamItem, and only video segments written for the cache
        // count as cache downloads.
        updateDownloadCacheByteCount(bytesDownloaded)
        (streamItem as? StreamSegment)?.let { completedSegment ->
            (findItemForUuid(completedSegment.parent.uuid) as? ProgressStreamItem)?.let { progresser ->
                if (!completedSegment.key) { // key segments are not registered in segment downloads
                    progresser.countSegmentDownload(
                        this,
                        completedSegment.index,
                        forCache && completedSegment.video,
                        bytesDownloaded
                    )
                }
            }
        }
    }

    /**
     * index is 1-based. Returns null when the preferred bitrate is not in use, no preferred stream
     * exists or it has no segments. With mustExist set, the file must also be on disk, and the
     * returned segment is then marked released.
     */
    internal fun segmentForPreferredBitrate(index: Int, mustExist: Boolean = false): StreamSegment? {
        return if (usePreferredBitrate) {
            preferredVideoStream?.let { preferredVideoStream ->

                if (!preferredVideoStream.segments.isEmpty()) {
                    val cachedSegmentInfo =
                        preferredVideoStream.segments[index - 1] as CachedSegmentInfo
                    val segment = StreamSegment(
                        cachedSegmentInfo,
                        preferredVideoStream.manifestType,
                        preferredVideoStream,
                        cacheInstanceId!!
                    )
                    if (!mustExist) {
                        return segment
                    } else if (segment.existsOnDisk()) {
                        segment.released = true
                        return segment
                    }
                }
                null
            }
        } else {
            null
        }
    }

    /**
     * The getter has a side effect: it latches encryptionKeysDiffer once any stream's alternateUrl
     * differs from that of the lowest stream with the same codecs. This turns lowest-bitrate
     * substitution off for good, while Monitor and Backstop still return true.
     */
    val usePreferredBitrate: Boolean
        get() {
            if (lowestBitrateEnabled && preferredStreamForCacheByCodecsLookup.size > 0) {
                videoStreams.forEach {
                    val stream = preferredStreamForCacheByCodecsLookup.get(it.codecs)
                    if (stream != null && stream.alternateUrl != it.alternateUrl) {
                        encryptionKeysDiffer = true
                    }
                }
            }
            return ((lowestBitrateEnabled && !encryptionKeysDiffer) || processingRequiresThrottling)
        }

    internal fun cancelCacheProcessingJobs(cancellationReason: CacheJobState.CancellationReason) {
        videoStreamCacheProcessingControl.cancel(cancellationReason)
        audioStreamCacheProcessingControl.cancel(cancellationReason)
        otherStreamCacheProcessingControl.cancel(cancellationReason)
    }

    /**
     * isActive != true also covers a null job, so jobs that finished or were never started are
     * dropped and new ones can be assigned.
     */
    fun startProcessing() {
        // Clear jobs that are no longer active
        if (videoStreamCacheProcessingControl.job?.isActive != true) {
            videoStreamCacheProcessingControl.job = null
        }
        if (audioStreamCacheProcessingControl.job?.isActive != true) {
            audioStreamCacheProcessingControl.job = null
        }
        if (otherStreamCacheProcessingControl.job?.isActive != true) {
            otherStreamCacheProcessingControl.job = null
        }
    }

    fun stopProcessing() {
        cancelCacheProcessingJobs(CacheJobState.CancellationReason.ACTIVE_REQUESTS)
    }

    /**
     * Same check without an item to name in the log message.
     */
    internal fun continueReadAheadProcessing(downloader: HttpDownloader) = continueReadAheadProcessing(downloader, null)

    /**
     * Used to determine whether read-ahead caching should continue
     */
    @Synchronized
    internal fun continueReadAheadProcessing(downloader: HttpDownloader, reportItem: StreamSegment?): Boolean {
        // Checks run in priority order: throttling, then disabled downloads, then the segment cap.
        // The first that applies gives the logged reason and a false result; if none applies, the
        // result is true.
        var continueReadAHeadPossible = true
        val continueReadAheadLoggingString: String
        if (cacheThrottled) {
            continueReadAHeadPossible = false
            continueReadAheadLoggingString = if (playAssureLoggingEnabled) {
                reportItem?.let {
                    "Reading-ahead is currently disabled for reportItem: $reportItem, player is being throttled."
                } ?: ("Reading-ahead is currently disabled, player is being throttled.")
            } else {
                ""
            }
            // Ping the network in the background to measure bandwidth
            if (!networkPingForBandwidthStarted) {
                networkPingForBandwidthStarted = true
                CoroutineScope(Dispatchers.IO).launch {
                    pingNetworkForBandwidth(downloader)
                }
            }
        } else if (disableCacheDownloads) {
            continueReadAHeadPossible = false
            continueReadAheadLoggingString = if (playAssureLoggingEnabled) {
                reportItem?.let {
                    "Reading-ahead is currently disabled for reportItem: $reportItem, cache downloads are disabled."
                }
                    ?: "Reading-ahead is currently disabled, cache downloads are disabled."
            } else {
                ""
            }
        } else if (lookAheadMaximumVideoSegmentDownloadCountReached) {
            continueReadAHeadPossible = false
            continueReadAheadLoggingString = if (playAssureLoggingEnabled) {
                reportItem?.let {
                    "Reading-ahead is currently disabled for reportItem: $reportItem" +
                        ", maximum reading-ahead segment download count of " +
                        "$lookAheadMaximumVideoSegmentDownloadCount has been reached."
                }
                    ?: ("Reading-ahead is currently disabled, maximum reading-ahead segment download count of " +
                        "$lookAheadMaximumVideoSegmentDownloadCount has been reached.")
            } else {
                ""
            }
        } else {
            continueReadAheadLoggingString = ""
        }
        if (!continueReadAHeadPossible) {
            if (playAssureLoggingEnabled) {
                Logger.Forest.v(continueReadAheadLoggingString)
            }
        }
        return continueReadAHeadPossible
    }

    /**
     * Estimated seconds until caching completes, based on the download rate so far.
     *
     * Defaults to 0.0 when complete and -1.0 otherwise when no estimate can be made.
     */
    internal fun estimateTimeRemaining(): Double {
        // Example for DASH: 600000 ms at 2,000,000 bps of video plus 128000 bps of audio is
        // 159,600,000 bytes, or 1,276,800,000 bits. With 75 of 100 segments uncached that leaves
        // 957,600,000 bits; 50,000,000 bytes in 100 s is 4,000,000 bps, giving 239.4 seconds.
        var estimate = if (complete) {
            0.0
        } else {
            -1.0
        }

        lastRequestedVideoStream?.let { lastRequestedVideoStream ->
            if (lastRequestedVideoStream !is FallbackBitrateStream) {
                val uncachedSegmentCount =
                    lastRequestedVideoStream.segments.size - cachedSegmentsCount

                val estimatedOutstandingCacheBits = if (!isHls && mpdDuration != 0L) {
                    var audioBytes = 0L

                    if (audioStreams.isNotEmpty()) {
                        val audioBandwidth =
                            (audioStreams.first()).headers["bandwidth"]?.toLong() ?: 0L
                        audioBytes = ((mpdDuration / 1000.0) * audioBandwidth / 8).toLong()
                    }
                    uncachedSegmentCount.toDouble() / (lastRequestedVideoStream.segments.size) *
                        ((((mpdDuration / 1000.0) *
                            lastRequestedVideoStream.effectiveBandwidth / 8).toLong() +
                            audioBytes) * 8.0)
                } else {
                    // Used for HLS, or when no presentation duration is known; it scales by level,
                    // uncached segments and effective bandwidth.
                    lastRequestedVideoStream.level *
                        uncachedSegmentCount *
                        lastRequestedVideoStream.effectiveBandwidth * 0.42
                }

                // Get estimated time remaining for item
                val durationSeconds = (System.currentTimeMillis() - startProcessing) / 1000.0
                // No rate can be measured until some bytes are cached, so the default is kept
                // until then.
                if (downloadCacheBytes > 0) {
                    val averageBitsPerSecond = (downloadCacheBytes * 8.0 / durationSeconds)
                    estimate = estimatedOutstandingCacheBits / averageBitsPerSecond
                }
            }
        }

        return estimate
    }

    internal fun cleanUp() {
        // Closing the channel ends the consumer loop. If the channel was never used, this access
        // creates it and starts a consumer first.
        streamManagementChannel.close()
    }
}
