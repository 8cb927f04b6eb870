/*
 * Coordinates a playback session in one of two modes, chosen for each instance by an A/B draw at
 * construction: the player gets the source URL directly, or it goes through a local proxy backed
 * by a read-ahead cache. Construction launches an initialization job. startupSDK then registers
 * shared components, and startSDKProcessing prepares this session's cache folder, builds the
 * manifest resolver and, for proxy sessions, parses the manifest before marking the engine
 * Started. Stream items passed to setLastStreamType travel through a rendezvous channel to a
 * single consumer that updates bitrate and progress state in the config. A process-wide network
 * flag, kept current by a connectivity callback, gates source URL lookups and replays queued cache
 * requests. shutdown releases everything once, and reportEvent turns config and cache counters
 * into the session statistics map.
 */
package com.briridor.playassure

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import app.cache.CacheJobState
import app.cache.CacheManager
import com.briridor.common.CommonFunctions
import com.briridor.common.data.events.data.PlayStatsEventData
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.repository.interfaces.IEventRepository
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.DiskUtils
import com.briridor.common.utility.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import app.manifest.AudioSubManifest
import app.manifest.BitrateStream
import app.manifest.PlayAssureResolver
import app.manifest.ProgressStreamItem
import app.manifest.StreamSegment
import app.manifest.StreamItem
import org.json.JSONObject
import app.storage.CacheInitializer
import app.storage.CacheStorage
import app.proxy.ProxyController
import app.proxy.ProxyStreamSource
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import kotlin.math.max
import kotlin.random.Random
import kotlin.time.ExperimentalTime
import com.briridor.playassure.abPlaybackPercentage as abPlaybackPercentageWithOverride

/**
 * sourceURL may be empty; startupSDK then shuts the manager down instead of processing, and
 * getStreamingUrl returns it unchanged for non-proxy sessions.
 */
class PlayAssureManager(
    val context: Context,
    val sourceURL: String,
    val config: PlayAssureConfig
) : PlayStatsEventData.PlayStatsEventDataReporter {

    /**
     * Builds a manager with an empty source URL, which startupSDK treats as initialize-only and
     * follows with shutdown.
     */
    constructor(context: Context, config: PlayAssureConfig) : this(context, "", config)

    companion object {
        const val PLAYASSURE_TRAFFIC_STATS_TAG = 77777

        // Seeded with the time of first use, so each process start draws a different sequence.
        val ABRandom : Random by lazy(PlayAssureManagerABRandomFactory)

        // Shared by every instance in the process: any manager's setupNetworkMonitor or
        // connectivity callback overwrites it. findSourceURL and the callback's queued-request
        // replay read it.
        var networkReady = false

        // Blocks the calling thread until the imported top-level abPlaybackPercentage returns on
        // the IO dispatcher; every manager's construction goes through here.
        fun abPlaybackPercentage(context: Context): Double {
            var abPlaybackPercentage = 0.0
            runBlocking(Dispatchers.IO) {
                abPlaybackPercentage = abPlaybackPercentageWithOverride(context)
            }
            return abPlaybackPercentage
        }

        fun usePlayAssurePlaybackforABTesting(context: Context) : Boolean {
            // If caller needs to test vs. non-assisted playback this percentage value determines which type
            // is used
            val abPlaybackPercentage = abPlaybackPercentage(context)
            // Example: with 0.3, a draw of 0.12 selects PlayAssure and a draw of 0.45 selects
            // plain streaming, so about 30 percent of draws use the proxy. Values below 0 never
            // select it and values above 1 always do, since the draw lies in [0, 1).
            return when (abPlaybackPercentage) {
                // no playAssure
                0.0 -> false
                // all playAssure
                1.0 -> true
                // a mix - decide with a random value each time this check is done
                else -> {
                    // A fresh draw on every call from the process-wide generator, so repeated
                    // calls in one process can give different answers.
                    val chance = ABRandom.nextDouble()
                    Logger.v("Using A/B percentage $abPlaybackPercentage with randomized value $chance")
                    chance < abPlaybackPercentage
                }
            }
        }
    }

    /**
     * Every read casts config. A config that is not PlayAssureConfigImpl throws
     * ClassCastException, and because cacheManager reads this during construction, such a manager
     * cannot be created.
     */
    internal val internalConfig : PlayAssureConfigImpl
        get() = config as PlayAssureConfigImpl

    internal val cacheManager : CacheManager = CacheManager(internalConfig, null, Dispatchers.IO)
    /**
     * Assigned only by startSDKProcessing. findStreamItem and findSourceURL read it without a
     * check, so they need that step to have run; shutdown checks isInitialized first.
     */
    internal lateinit var parsingManager : PlayAssureResolver
    private var connectivityManager : ConnectivityManager? = null

    /**
     * Holds the constructor's initialization job, then the job started by startupSDK, which clears
     * it after processing; shutdown cancels whatever unfinished job is still held.
     */
    internal var initializeJob : Job? = null

    /**
     * Set only after startup completes, including manifest parsing for proxy sessions; it guards
     * getStreamingUrl and a repeated startupSDK.
     */
    internal var initialized = false
    /**
     * Set by the first shutdown call. Later calls return at once, reportEvent reports it as the
     * finalized flag, and restartRequestsForItem stops scheduling read-ahead.
     */
    private var isShutdown = false
    private val proxy: ProxyController = ProxyController(this)

    /**
     * Drawn once per instance while properties are initialized, before the init block runs;
     * setPlayAssureSession can override it.
     */
    internal var playAssureSession = usePlayAssurePlaybackforABTesting(context)

    /**
     * Starts as Initializing; this class moves it to Started after startup and to Shutdown at the
     * end of shutdown, and the observer is told of each of those changes.
     */
    internal var _engineStatus = PlayAssureEngineState.Initializing

    /**
     * Becomes true on the first reportEvent after shutdown; from then on reportEvent returns an
     * empty map.
     */
    internal var finalized = false
    internal var eventRepository : IEventRepository? = null

    private val dispatcher = Dispatchers.Default

    // Rendezvous channel (capacity 0); creating it starts its consumer
    internal val bitrateChannel by lazy { Channel<StreamItem>().apply { startBitrateChannel() } }

    /**
     * Each callback writes the shared networkReady flag first and then pushes it into the cache
     * manager.
     */
    private val networkCallback = object: ConnectivityManager.NetworkCallback() {

        private fun updateNetworkStatus() {
            // Locking on cacheManager serializes this with shutdown's close block, which uses the
            // same lock. When the network is ready, queued requests are replayed in a new
            // coroutine on the read-ahead dispatcher, so the callback returns without waiting.
            synchronized(cacheManager) {
                if (networkReady) {
                    CoroutineScope(cacheManager.readAheadDispatcher).launch {
                        cacheManager.processQueuedRequests()
                    }
                }
                cacheManager.networkReachable = networkReady
            }
        }

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            networkReady = true
            updateNetworkStatus()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            networkCapabilities.run {
                // Only Wi-Fi or cellular counts here; a capability change to a network with
                // neither transport marks the network not ready.
                networkReady =
                    hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            }
            updateNetworkStatus()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            networkReady = false
            updateNetworkStatus()
        }
    }

    init {
        if (playAssureSession) {
            Logger.v("Selected PlayAssure for A/B playback")
        }
        else {
            Logger.v("Selected Streaming for A/B playback")
        }

        // Stored so that shutdown can cancel it before releasing resources.
        initializeJob = CoroutineScope(Dispatchers.IO).launch {
            runInitialization()
        }
    }

    /**
     * Applies server settings to the config, hands the event repository to the cache manager and
     * starts network monitoring before storage is initialized; each storage result maps one-to-one
     * onto an InitializationResult.
     */
    internal fun initializeSystemResources() : InitializationResult {
        internalConfig.setServerConfigValues(ISettingsRepository.getInstance(context).serverSettings)
        this@PlayAssureManager.eventRepository = IEventRepository.getInstance(context)
        cacheManager.repository = eventRepository
        setupNetworkMonitor()

        return when (CacheInitializer.initialize(context)) {
            DiskUtils.InitResult.FILE_SYSTEM_UNAVAILABLE ->
                InitializationResult.FILE_SYSTEM_UNAVAILABLE
            DiskUtils.InitResult.ROOT_DIRECTORY_UNAVAILABLE ->
                InitializationResult.ROOT_DIRECTORY_UNAVAILABLE
            DiskUtils.InitResult.ROOT_CREATION_FAILED ->
                InitializationResult.ROOT_CREATION_FAILED
            DiskUtils.InitResult.SUCCESS ->
                InitializationResult.SUCCESS
        }
    }

    /**
     * For proxy sessions this suspends until the manifest is parsed. An authentication status
     * other than 1 shuts the manager down and returns before initialized is set, so Started is
     * never reported.
     */
    internal suspend fun startSDKProcessing() {
        // Remove the cache folders of other instances and create the folder of this instance
        val cacheInstanceId : String = cacheManager.sessionId
        CacheStorage.deleteOtherInstances(cacheInstanceId)
        DiskUtils.mkdirs(File("${CacheStorage.rootPath}/$cacheInstanceId"))
        // A second sweep for the same session id runs in the background after the session folder
        // has been created.
        CoroutineScope(Dispatchers.IO).launch {
            CacheStorage.deleteOtherInstances(cacheManager.sessionId)
        }
        // startProcessing is the base that reportEvent uses for play_pam_download_elapse.
        internalConfig.startProcessing = System.currentTimeMillis()
        internalConfig.cacheInstanceId = cacheManager.sessionId

        this@PlayAssureManager.parsingManager = PlayAssureResolver(sourceURL, internalConfig, cacheManager, eventRepository, Dispatchers.IO, null)
        if (playAssureSession) {
            val authStatus = ISettingsRepository.getInstance(context).serverSettings.authenticationStatus
            if (authStatus != 1) {
                Logger.e("Unable to authenticate (status $authStatus), shutting down")
                shutdown()
                return
            }
            parsingManager.let {
                it.manifestParsingStatus.value = ParsingStatus.InProcess
                // runBlocking holds the current IO thread on the resolver's own dispatcher until
                // parseManifest returns, so the status below changes to Started only after
                // parsing.
                runBlocking(it.dispatcher) {
                    it.parseManifest()
                }
            }
        }
        // getStreamingUrl returns null for PlayAssure sessions until this is set, because it reads
        // parsingManager.manifestStream.
        initialized = true
        _engineStatus = PlayAssureEngineState.Started
        // Observers are notified on the main thread.
        withContext(Dispatchers.Main) {
            config.playAssureObserver.reportEngineStatusChanged(_engineStatus)
        }
    }


    /**
     * Returns SUCCESS at once when the proxy is already running. Otherwise it resolves a local
     * address, falls back to the IPv4 loopback bytes, and starts the proxy on that address.
     */
    internal fun startWebServer() : InitializationResult {
        if (proxy.started) {
            return InitializationResult.SUCCESS
        }
        var hostName: InetAddress? = null
        try{
            hostName = InetAddress.getLocalHost()
        } catch (e: UnknownHostException) {
            Logger.e(e,"proxy init: unable to get local host address with InetAddress.getLocalHost")
            try {
                hostName = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
            } catch (ex: UnknownHostException) {
                Logger.e(ex,"proxy init: unable to get local host address with 127.0.0.1")
            }
        }
        // If both lookups fail, hostName stays null and the result is LOCALHOST_UNAVAILABLE; an
        // IOException from start gives UNABLE_TO_START_SERVER.
        if (hostName != null) {
            try {
                proxy.start(hostName)
            } catch (ex: IOException) {
                Logger.e(ex,"proxy init: unable to start play assure proxy")
                return InitializationResult.UNABLE_TO_START_SERVER
            }
            // The stream source is set only after a successful start, and getStreamingUrl returns
            // null until it is. Its base URL joins the bound address's canonical host name and the
            // proxy port.
            proxy.streamSource = ProxyStreamSource(sourceURL, "http://${proxy.inetSocketAddress!!.address.canonicalHostName}:${proxy.port}", this)
            return InitializationResult.SUCCESS
        }
        return InitializationResult.LOCALHOST_UNAVAILABLE
    }


    // PlayStatsEvent data gathering: only the last stream set information is needed to produce this data,
    // it is passed through a channel.
    private fun startBitrateChannel() {
        // Runs until shutdown closes the channel. Items are handled one at a time in send order,
        // so processLastStreamTypeTypeSet compares each video segment with the one handled just
        // before it.
        CoroutineScope(dispatcher).launch {
            bitrateChannel.consumeEach { streamItem ->
                processLastStreamTypeTypeSet(streamItem)
            }
        }
    }

    private fun setupNetworkMonitor() {
        // Matches internet-capable cellular or Wi-Fi networks; on API 23 and up, only networks the
        // system has validated.
        val networkRequest : NetworkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) } }
            .build()

        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Seeds networkReady from the active network before any callback arrives; here Ethernet
        // also counts as ready, unlike in onCapabilitiesChanged. With no active network, or no
        // capabilities for it, the flag keeps its previous value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            connectivityManager?.apply {
                this.activeNetworkInfo?.let { networkInfo ->
                    networkReady = when (networkInfo.type) {
                        ConnectivityManager.TYPE_WIFI -> true
                        ConnectivityManager.TYPE_MOBILE -> true
                        ConnectivityManager.TYPE_ETHERNET -> true
                        else -> false
                    }
                }
            }
        }
        else {
            connectivityManager?.let {manager ->
                manager.activeNetwork?.let { activeNetwork ->
                    manager.getNetworkCapabilities(activeNetwork)?.let { capabilities ->
                        networkReady =
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    }
                }
            }
        }
        // shutdown unregisters this same callback object.
        connectivityManager?.registerNetworkCallback(networkRequest, networkCallback)
    }

    fun getEngineStatus() : PlayAssureEngineState {
        return _engineStatus
    }

    /**
     * queryForFinalized decides whether play_session_finalized reflects shutdown or is forced to
     * 0. The segment and bitrate fields are added only once a video stream has been requested.
     */
    internal fun reportEvent(queryForFinalized: Boolean): Map<String, Any> {
        val inclusion = mutableMapOf<String, Any>()
        if (finalized) {
            Logger.e("Reporting event that has already been finalized.")
            return inclusion
        }

        inclusion["play_session_type"] = 1
        if (queryForFinalized) {
            inclusion["play_session_finalized"] = if (isShutdown) 1 else 0
        }
        else {
            inclusion["play_session_finalized"] = 0
        }
        inclusion["play_manifest_url"] = sourceURL
        inclusion["play_manifest_hash"] = internalConfig.manifestHash

        inclusion["play_pam_bytes"] = internalConfig.downloadCacheBytes

        inclusion["play_pam_download_complete"] = if (internalConfig.complete) 1 else 0

        /*
        Average time spent suspending loads to the cache item
         */
        inclusion["play_pam_cache_avg_suspension_duration"] = internalConfig.averageCacheSuspensionDuration

        /*
        Average time spent resuming loads to the cache items
         */
        inclusion["play_pam_cache_avg_resumption_duration"] = internalConfig.averageCacheResumptionDuration

        // Example: a segment with 1000 downloaded bytes and retryCount 2, whose parent has a known
        // content length, adds 1000 hit bytes. One with 500 bytes and retryCount 0 adds one unused
        // segment and 500 unused bytes. A retried segment whose parent is null or has content
        // length -1 adds nothing, and so do segments with no downloaded bytes.
        var segmentRequestCount = 0
        var segmentWaste = 0
        var segmentHitsBytes = 0L
        var segmentWasteBytes = 0L
        internalConfig.lastRequestedVideoStream?.let {lastRequestedStream ->
            inclusion["play_pam_cache_instance_uuid"] = cacheManager.sessionId
            inclusion["play_pam_bitrate"] = lastRequestedStream.bandwidth
            inclusion["play_pam_bitrate_codecs"] = lastRequestedStream.codecs
            inclusion["play_pam_bitrate_resolution"] = lastRequestedStream.resolution

            val bitrates = internalConfig.progressivePreferredVideoStreams
            bitrates.forEach { bitrateGroup: BitrateStream ->
                segmentRequestCount += bitrateGroup.segmentRequests
                bitrateGroup.passthrough

                for (segment in bitrateGroup.segments) {
                    val segmentSize = segment.downloadedSize
                    if (segmentSize > 0) {
                        if (segment.retryCount > 0) {
                            val item = segment.parent
                            if (item != null && item.contentLength != -1L) {
                                segmentHitsBytes += segmentSize.toInt()
                            }
                        } else {
                            segmentWaste++
                            segmentWasteBytes += segmentSize.toInt()
                        }
                    }
                }
            }

            /*
            Number of video segments requested with the PAM
            */
            inclusion["play_pam_segment_request_count"] = segmentRequestCount

            /*
            Number of video segments in active bitrate
            */
            inclusion["play_pam_segment_count"] = lastRequestedStream.segments.size

            /*
            Number of downloaded video segments that were never used
            */
            inclusion["play_pam_cache_segment_unused_count"] = segmentWaste

            /*
            Number of bytes consumed by cache for video segments
            */
            inclusion["play_pam_cache_bytes_hit_count"] = segmentHitsBytes
            /*
            Number of bytes wasted by cache for video segments
            */
            inclusion["play_pam_cache_bytes_unused_count"] = segmentWasteBytes

            // Count, mean, minimum and maximum need one sample; the control-chart limits below are
            // added only from two samples up.
            val bitrateStatistics = internalConfig.bitrateStatistics

            val mutMap = mutableMapOf<String, Any>()
            if (bitrateStatistics.count >= 1) {
                /*
                Count of bitrate downloads
                */
                mutMap["play_pam_download_bitrate_count"] = bitrateStatistics.count.toInt()
                /*
                Average Value
                */
                mutMap["play_pam_download_bitrate_mean"] = bitrateStatistics.mean
                /*
                Minimum Value
                */
                mutMap["play_pam_download_bitrate_minimum"] = bitrateStatistics.minimum
                /*
                Maximum value
                */
                mutMap["play_pam_download_bitrate_maximum"] = bitrateStatistics.maximum
            }
            // Example: averageRange 200 and spread 100 give a moving-range LCL of max(0, 200 -
            // 300) = 0 and a UCL of 200 + 300 = 500; the individual UCL likewise adds three sigma
            // to the mean.
            if (bitrateStatistics.count > 1) {
                /*
                Individual LCL
                */
                mutMap["play_pam_download_bitrate_individual_lcl"] = bitrateStatistics.lowerLimit()
                /*
                Running average
                */
                mutMap["play_pam_download_bitrate_individual_mean"] = bitrateStatistics.mean
                /*
                Individual sigma
                */
                mutMap["play_pam_download_bitrate_individual_sigma"] = bitrateStatistics.sigma()
                /*
                Individual sigma UCL
                */
                mutMap["play_pam_download_bitrate_individual_ucl"] = bitrateStatistics.mean + 3.0 * bitrateStatistics.sigma()
                /*
                Moving range LCL
                */
                mutMap["play_pam_download_bitrate_mr_lcl"] = max(0.0, bitrateStatistics.averageRange() - 3.0 * bitrateStatistics.spread())
                /*
                Moving range Mean
                */
                mutMap["play_pam_download_bitrate_mr_mean"] = bitrateStatistics.averageRange()
                /*
                Moving range sigma
                */
                mutMap["play_pam_download_bitrate_mr_sigma"] = bitrateStatistics.spread()
                /*
                Moving range sigma UCL
                */
                mutMap["play_pam_download_bitrate_mr_ucl"] = bitrateStatistics.averageRange() + 3.0 * bitrateStatistics.spread()
                /*
                Count of downloads out of statistical control
                */
                mutMap["play_pam_download_bitrate_out_of_control"] = bitrateStatistics.outOfControlCount.toInt()
            }
            inclusion.putAll(mutMap)
        }

        inclusion["play_pam_cache_segment_hit_count"] = cacheManager.segmentHitCount.toInt()

        inclusion["play_pam_processing_mode"] = internalConfig.processingMode.ordinal
        // A finishProcessing of -1 means processing has not finished and is reported as -1.0.
        // Otherwise the span in milliseconds becomes seconds; for example, start 10000 and finish
        // 25500 give 15.5.
        if (internalConfig.finishProcessing != -1L) {
            inclusion["play_pam_download_elapse"] = (internalConfig.finishProcessing - internalConfig.startProcessing) / 1000.0
        } else {
            inclusion["play_pam_download_elapse"] = -1.0
        }

        Logger.v("play_session_stats event data: ${JSONObject(inclusion)}")
        // Only a report taken after shutdown finalizes, whatever queryForFinalized was, so at most
        // one post-shutdown report carries data.
        if (isShutdown) {
            finalized = true
        }
        return inclusion
    }

    /**
     * Records a switch to videoStream in the config.
     */
    private suspend fun reportBitrateChange(videoStream: BitrateStream, child: StreamItem) {
        internalConfig.bitrateSelected(videoStream)
    }

    /**
     * Records further progress on the current bitrate in the config.
     */
    private suspend fun reportBitrateProgress(videoStream: BitrateStream, child: StreamItem) {
        internalConfig.bitrateProgress(videoStream)
    }

    /**
     * Records progress on an audio or other non-video item.
     */
    private suspend fun reportOtherProgress(child: StreamItem) {
        internalConfig.otherProgress()
    }


    fun getStreamingUrl(): String? {
        if (playAssureSession) {
            if (initialized) {
                if (proxy.streamSource is ProxyStreamSource) {
                    val mainItem = parsingManager.manifestStream
                    mainItem.let {
                        return "http://localhost:${proxy.port}/virtualasset.${if (mainItem.isHls) "m3u8" else "mpd"}?sa=1&mid=${mainItem.uuid}"
                    }
                }
            }
            return null
        }
        return sourceURL
    }

    fun getPlayAssureSession(): Boolean {
        return playAssureSession
    }

    /**
     * Overrides the A/B draw. getStreamingUrl, startSDKProcessing and shutdown each read it when
     * they run, so the value at that moment decides their behaviour.
     */
    fun setPlayAssureSession(playAssureSession: Boolean) {
        this.playAssureSession = playAssureSession
    }

    /**
     * Registers the SDK with the given credentials
     *
     * @param serverUrl url of your remote backend instance
     * @param publicKey your publicKey api key
     * @param privateKey your privateKey api key
     * @param userId user id
     * @param externalDeviceId id to identify the device, may be null
     *
     * @throws IllegalArgumentException if a required argument is empty
     */
    fun startupSDK(
        serverUrl: String,
        publicKey: String,
        privateKey: String,
        userId: String,
        externalDeviceId: String?
    ) {
        // All four required strings are checked before any work starts; externalDeviceId is passed
        // on as given, null included.
        if (serverUrl.isEmpty()) {
            throw IllegalArgumentException("serverUrl is required")
        }
        if (publicKey.isEmpty()) {
            throw IllegalArgumentException("publicKey is required")
        }
        if (privateKey.isEmpty()) {
            throw IllegalArgumentException("privateKey is required")
        }
        if (userId.isEmpty()) {
            throw IllegalArgumentException("userId is required")
        }

        Logger.i("initializing PlayAssure SDK with user: $userId, server: $serverUrl")

        // Replaces the held job with this one, so a later shutdown cancels this registration job
        // rather than the constructor's job.
        initializeJob = CoroutineScope(Dispatchers.IO).launch {
            CommonFunctions.registerBriridorCommonComponents(
                context,
                serverUrl,
                publicKey,
                privateKey,
                userId,
                externalDeviceId
            )

            // no point in initializing more than once
            if (!initialized && _engineStatus == PlayAssureEngineState.Unregistered) {
                // An empty source URL means initialize-only: the components are registered and the
                // manager is shut down at once.
                if (sourceURL.isNotEmpty()) {
                    startSDKProcessing()
                }
                else {
                    Logger.i("No source url provided, initializing only")
                    shutdown()
                }

                // Cleared only on this path; when the check above fails, the finished job stays
                // held.
                initializeJob = null
            }
        }
    }

    /**
     * Terminates SDK components 
     */
    fun shutdownSync(){
        // The shutdown coroutine is launched in GlobalScope with NonCancellable, so it is detached
        // from this outer job and cannot be cancelled through it; runBlocking then blocks the
        // caller until the outer IO job completes.
        val job = CoroutineScope(Dispatchers.IO).launch {
            GlobalScope.launch(NonCancellable) {
                this@PlayAssureManager.shutdown()
            }
        }

        runBlocking {
            job.join()
        }
    }

    /**
     * A second call returns at once because of isShutdown. The proxy, bitrate channel, cache jobs
     * and parser are released before network monitoring is unregistered, and Shutdown is then
     * reported to the observer on the main thread.
     */
    suspend fun shutdown() {
        if (isShutdown) { return }
        isShutdown = true
        // The init job is cancelled first so it cannot go on to start processing while resources
        // are released. When shutdown runs inside that job (refused licence, no source URL) the job
        // is left running, or the Shutdown report below would be cancelled with it.
        initializeJob?.let {
            if (!it.isCompleted && it != currentCoroutineContext()[Job]) {
                it.cancel()
            }
        }
        if (proxy.started){
            try {
                proxy.close()
            } catch (ex: IOException) {
                Logger.d("Ignoring exception on proxy webserver close timeout")
            }
        }
        // Closing ends the consumer's consumeEach loop; if the channel was never used, this access
        // creates it and starts its consumer first.
        bitrateChannel.close()
        // The lock is shared with the network callback, and the closed check makes cache jobs get
        // cancelled with SHUTTING_DOWN only once.
        synchronized(cacheManager) {
            if (!cacheManager.closed) {
                cacheManager.closed = true
                cacheManager.config.cancelCacheProcessingJobs(CacheJobState.CancellationReason.SHUTTING_DOWN)
            }
        }
        try {
            // The resolver is unset when shutdown runs before startSDKProcessing has assigned it.
            // A CancellationException from cancelWork is logged and dropped so that the rest of
            // shutdown still runs.
            if (::parsingManager.isInitialized) {
                parsingManager.cancelWork()
            }
        } catch (ce: CancellationException) {
            Logger.v("Ignoring expected cancellation exception...")
        }

        internalConfig.cleanUp()
        connectivityManager?.unregisterNetworkCallback(networkCallback)

        Logger.v("PlayAssureManager shutting down...")

        // Final processing runs in the background, only for proxy sessions, and shutdown does not
        // wait for it.
        if (playAssureSession) {
            CoroutineScope(Dispatchers.IO).launch {
                finalizeShutdown()
            }
        }

        CommonFunctions.releaseBriridorCommonComponents(context)

        _engineStatus = PlayAssureEngineState.Shutdown
        withContext(Dispatchers.Main) {
            config.playAssureObserver.reportEngineStatusChanged(_engineStatus)
        }
    }

    val complete : Boolean
        get() {
            return internalConfig.complete
        }

    val networkUnacceptable : Boolean
        get() {
            return internalConfig.networkUnacceptable
        }

    /**
     * These accessors lock on this manager, while processLastStreamTypeTypeSet writes the same
     * config fields directly without that lock.
     */
    internal var lastVideoSegmentRequested : StreamSegment?
        @Synchronized get() = internalConfig.lastVideoSegmentRequested
        @Synchronized set(item) {
            internalConfig.lastVideoSegmentRequested = item
        }

    internal var lastAudioSegmentRequested : StreamSegment?
        @Synchronized get() = internalConfig.lastAudioSegmentRequested
        @Synchronized set(item) {
            internalConfig.lastAudioSegmentRequested = item
        }

    internal var lastOtherSegmentRequested : StreamSegment?
        @Synchronized get() = internalConfig.lastOtherSegmentRequested
        @Synchronized set(item) {
            internalConfig.lastOtherSegmentRequested = item
        }

    internal fun startProcessing() {
        internalConfig.startProcessing()
    }

    internal fun stopProcessing() {
        internalConfig.stopProcessing()
    }

    /**
     * Does nothing after shutdown; otherwise read-ahead for the item restarts in a new coroutine,
     * and the call returns immediately.
     */
    internal fun restartRequestsForItem(streamItem: StreamItem) {
        if (!isShutdown) {
            CoroutineScope(dispatcher).launch() {
                cacheManager.launchReadAhead(streamItem)
            }
        }
    }

    /**
     * Passes true to reportEvent, so a report taken after shutdown sets play_session_finalized to
     * 1.
     */
    override fun report(): Map<String, Any> {
        Logger.v("PlayStatsEventData fired report")
        return reportEvent(true)
    }

    /**
     * An empty url throws IllegalArgumentException; otherwise the lookup goes to the resolver,
     * which startSDKProcessing must already have assigned.
     */
    @ExperimentalTime
    suspend fun findStreamItem(url: String) : StreamItem? {
        if (url.isNotEmpty()) {
            return parsingManager.getItemForUrl(url)
        }
        else {
            throw IllegalArgumentException("Parameter 'url' is required")
        }
    }

    /**
     * Returns null without asking the resolver while the shared network flag is false; an empty
     * url throws IllegalArgumentException.
     */
    suspend fun findSourceURL(url: String) : String? {
        if (url.isNotEmpty()) {
            if (networkReady) {
                return parsingManager.getUrlForItem(url)
            }
            else {
                return null
            }
        }
        else {
            throw IllegalArgumentException("Parameter 'url' is required")
        }
    }

    /**
     * withContext waits for its launched child, so this suspends until the consumer takes the item
     * from the rendezvous channel, and the returned Job is already complete.
     */
    suspend fun setLastStreamType(streamItem: StreamItem) : Job {
        return withContext(dispatcher) {
            launch {
                bitrateChannel.send(streamItem)
            }
        }
    }

    suspend fun processLastStreamTypeTypeSet(streamItem: StreamItem) {
        // The item must be a StreamSegment. Its parent, looked up by uuid, must be a
        // ProgressStreamItem, otherwise the casts throw, including when the lookup returns null.
        streamItem as StreamSegment
        val parent = internalConfig.findItemForUuid(streamItem.parent.uuid) as ProgressStreamItem

        // AudioSubManifest is matched before BitrateStream. Example: video segments from bitrate
        // A, then A, then B report a change, a progress and then a change, since only the parent
        // uuid of the previous video segment is compared.
        when (parent) {
            is AudioSubManifest -> {
                internalConfig.lastAudioSegmentRequested = streamItem
                reportOtherProgress(streamItem)
            }
            is BitrateStream -> {

                // Every branch stores the new segment, so the next comparison is always against
                // the latest video segment.
                internalConfig.lastVideoSegmentRequested?.let { previousItem ->
                    // check if are still on the same bitrate
                    if (previousItem.parent.uuid == streamItem.parent.uuid) {
                        reportBitrateProgress(parent, streamItem)
                        internalConfig.lastVideoSegmentRequested = streamItem
                    } else {
                        // we are not on the same bitrate
                        reportBitrateChange(parent, streamItem)
                        internalConfig.lastVideoSegmentRequested = streamItem
                    }
                } ?: run {
                    // first bitrate
                    reportBitrateChange(parent, streamItem)
                    internalConfig.lastVideoSegmentRequested = streamItem
                }

            }
            else -> {
                internalConfig.lastOtherSegmentRequested = streamItem
                reportOtherProgress(streamItem)
            }
        }
    }
}
