package app.proxy

import com.briridor.common.utility.Logger
import com.briridor.playassure.PlayAssureConfigImpl
import com.briridor.playassure.PlayAssureProcessingMode
import com.briridor.playassure.PlayAssureProcessingMode.*
import manifest.SegmentStreamItem
import manifest.VariantStreamItem
import proxy.SegmentRequest.*
import java.util.concurrent.TimeUnit

/**
 * Monitors segment requests against the measured bandwidth and throttles responses when the player
 * requests bitrates that the bandwidth does not sustain.
 */
class BandwidthMonitor(private val config: PlayAssureConfigImpl) {
    private var missCount: Long = 0
    private var hitCount: Long = 0
    private var state = SegmentRequest.StartValue
    private var throttled = false
    private var streamIndex = 0
    private var targetBitrate = 0L
    private var currentBitrate = 0L
    private var throttleBitrate = 0L
    /**
     * Bitrate of the most recently requested media initialization section.
     */
    private var initBitrate: Long = 0L

    /**
     * Factor applied to the gap between the target bitrate and the next-higher available bitrate
     * when computing the [throttleBitrate].
     */
    private val headroom = 1.0

    init {
        // If already running in backstop mode at the time of initialization, set the throttle parameters.
        if (config.processingMode == PlayAssureProcessingMode.Backstop) {
            // In Backstop mode the constructor throws when the preferred stream is unset or is not
            // in the list.
            initThrottle()
        } else if (config.processingMode == Monitor) {
            // Monitoring starts at the preferred stream, which need not be the lowest one.
            streamIndex = config.progressivePreferredVideoStreams.indexOf(config.preferredVideoStream).coerceAtLeast(0)
        }
    }

    /**
     * Records a bitrate miss. When the miss threshold is reached in monitor mode, the preferred stream is
     * lowered by one step and the throttle bitrate is recomputed.
     */
    private fun recordMiss() {
        ++missCount
        // Only Monitor mode lowers the stream. In other modes the miss is only counted.
        if (missCount == config.throttlePlayerRequestsRequiredForBitrateChange && config.processingMode == Monitor) {
            state = Miss
            hitCount = 0
            missCount = 0
            // At the lowest stream there is nothing lower to switch to
            if (streamIndex != 0) {
                config.preferredVideoStream!!.isFlagged = false
                streamIndex--
                config.preferredVideoStream = config.progressivePreferredVideoStreams[streamIndex]
                config.preferredVideoStream!!.isFlagged = true
                computeThrottleBitrate()
            } else assert(false) { "Bitrate miss cannot be recorded at the lowest available bitrate!" }
        } else state = MissButTurnArentMeantToBeOnYet
    }

    /**
     * Sets the throttle parameters from the current preferred video stream before monitoring starts.
     */
    private fun initThrottle() {
        config.preferredVideoStream?.let {
            // streamIndex must locate the preferred stream in the list, because
            // computeThrottleBitrate and the miss logic index from it.
            streamIndex = config.progressivePreferredVideoStreams.indexOf(config.preferredVideoStream)
            if (streamIndex != -1) {
                computeThrottleBitrate()
                throttled = true
                config.preferredVideoStream!!.isFlagged = true
                // If target bitrate is already equal to the highest variant stream, there is no need to throttle
                if (streamIndex == config.progressivePreferredVideoStreams.size - 1) {
                    Logger.Forest.w("Target bitrate $targetBitrate is already set at the highest bitrate. Throttling is not necessary.")
                    throttled = false
                    config.preferredVideoStream!!.isFlagged = false
                }
                if (config.playAssureLoggingEnabled && throttled) Logger.Forest.v("Setting initial throttle bitrate to $throttleBitrate to achieve target bitrate of $targetBitrate. Using ${config.throttleDataChunkCount} data chunks for socket writes." )
            } else throw IllegalArgumentException("Target bitrate $targetBitrate not found in available list of bitrates.")
        } ?: throw IllegalArgumentException("Preferred Video Stream not set!")
    }

    /**
     * Calculates the bitrate to throttle to when throttling is enabled based on the configured
     * [headroom] factor and updates the [throttleBitrate] member using the updated [targetBitrate].
     */
    private fun computeThrottleBitrate() {
        // Throws if no preferred stream is set. targetBitrate always tracks the current preferred
        // stream.
        targetBitrate = config.preferredVideoStream!!.rootBitrate
        throttleBitrate = targetBitrate
        if (streamIndex < config.progressivePreferredVideoStreams.size - 1) {
            // Add the headroom share of the gap to the next-higher available bitrate
            val target = config.progressivePreferredVideoStreams[streamIndex]
            val next = config.progressivePreferredVideoStreams[streamIndex + 1]
            val lowerBitrate = target.rootBitrate
            val higherBitrate = next.rootBitrate
            // With headroom 1.0 the result is exactly the next-higher stream's bitrate. For
            // example, a target of 2,000,000 with a next stream of 3,500,000 gives 3,500,000.
            // lowerBitrate equals targetBitrate only while streamIndex points at the preferred
            // stream.
            throttleBitrate = (targetBitrate + ((higherBitrate - lowerBitrate) * headroom)).toLong()
            if (config.playAssureLoggingEnabled) Logger.Forest.v("Throttling started. Setting throttle bitrate to $throttleBitrate to achieve target bitrate of $targetBitrate." )
        } else { // Target bitrate is already equal to the highest quality
            if (config.playAssureLoggingEnabled) Logger.Forest.v("Throttling started. Serving highest bitrate of $targetBitrate. Bandwidth will be monitored but not restricted.")
        }
    }

    /**
     * Sets the preferred stream to the stream matching the given bitrate.
     *
     * @param bitrate the requested bitrate
     */
    private fun updatePreferredStream(bitrate: Long) {
        // Do not update preferred stream while running in backstop mode
        if (config.processingMode == Backstop) return
        // The search starts next to streamIndex and moves only in the direction of the change, so
        // the matching stream must lie on that side.
        if (bitrate == config.preferredVideoStream!!.rootBitrate) return
        var newStream: VariantStreamItem? = null
        if (bitrate < config.preferredVideoStream!!.rootBitrate) {
            var i = streamIndex - 1
            while(i > -1) {
                if (bitrate == config.progressivePreferredVideoStreams[i].rootBitrate) break
                i--
            }
            if (i > -1) {
                streamIndex = i
                newStream = config.progressivePreferredVideoStreams[streamIndex]
            }
        }
        else {
            var i = streamIndex + 1
            val listSize = config.progressivePreferredVideoStreams.size
            while (i < listSize) {
                if (bitrate == config.progressivePreferredVideoStreams[i].rootBitrate) break
                i++
            }
            if (i < listSize) {
                streamIndex = i
                newStream = config.progressivePreferredVideoStreams[streamIndex]
            }
        }
        assert(newStream != null) { "Unable to find matching bitrate to update preferredVideoStream!" }
        // With assertions disabled an unmatched bitrate leaves the preferred stream as it is.
        if (newStream == null) return
        if (config.playAssureLoggingEnabled) Logger.Forest.v("Updating preferred video stream.  Bitrate changed from ${config.preferredVideoStream!!.rootBitrate} to ${newStream!!.rootBitrate}.")
        config.preferredVideoStream = newStream
    }

    /**
     * Applies throttling to the response if the response would otherwise arrive faster than the given bitrate allows.
     *
     * @param response the response to throttle
     * @param bitrate the bitrate to throttle to
     * @param dlDurationNanos the tracked (not the full time) download time in nanoseconds for this response
     */
    private fun throttleResponse(response: Response2, bitrate: Long, dlDurationNanos: Double) {
        // paddedSize, chunkSize and the per-chunk delay are derived from contentLength and
        // throttleDataChunkCount, so a change to either changes how a throttled response is paced.
        // The padding of one less than the chunk count makes chunkSize round up.
        val paddedSize = response.contentLength + config.throttleDataChunkCount - 1
        val trackedSizeBits = response.contentLength * 8.0
        // Time the response should take at the given bitrate. For example, 1,000,000 bytes is 8e6
        // bits, and at 4,000,000 bps that gives 2 s, or 2e9 ns. If the tracked download took 0.5e9
        // ns, the remaining delay is 1.5e9 ns.
        val targetNanos = ((trackedSizeBits / bitrate) * 1e9)
        val throttleDelayNanos = targetNanos - dlDurationNanos
        // Nothing is changed when the download was already at or slower than the target pace.
        if (throttleDelayNanos > 0) {
            // Spread the data and the remaining delay evenly across the configured number of data chunks
            val chunkSize = paddedSize / config.throttleDataChunkCount
            // With the example above and 4 chunks, each period is 375,000,000 ns. toLong truncates
            // any fraction of a nanosecond.
            val periodNanos = (throttleDelayNanos / config.throttleDataChunkCount).toLong()
            // The chunk size goes into maxDelay and the per-chunk wait goes into period, with the
            // unit set just below.
            response.maxDelay = chunkSize
            response.period = periodNanos
            response.periodUnit = TimeUnit.NANOSECONDS
        }
    }

    /**
     * Monitor the segment response for bitrate and throttle response to match the target bitrate if configured.
     *
     * @param response the response for the segment
     * @param segItem the response segment item
     * @param realDlDur the tracked (not the full time) download time in nanoseconds for this response
     */
    fun onSegmentResponse(response: Response2, segItem: SegmentStreamItem, realDlDur: Double) {
        if (isInitMismatch(segItem)) {
            var message = ""
            if (state != InitSectionMismatch) {
                state = InitSectionMismatch
                // Throttle at the requested bitrate until the media initialization section matches again
                config.preferredVideoStream?.isFlagged = false
                // expectedSize is used as the bitrate to throttle at while the mismatch lasts.
                currentBitrate = segItem.expectedSize
                var streamId = config.progressivePreferredVideoStreams.indexOfFirst { t -> t.rootBitrate == currentBitrate }
                if (streamId == -1) Logger.Forest.e("No video stream found with matching bitrate of $currentBitrate") else {
                    config.progressivePreferredVideoStreams[streamId].isFlagged = true
                }
                throttled = true
                config.playerThrottled = true
                message = "PlayAssure bandwidth monitor: Requested bitrate: " + segItem.expectedSize + ". Media initialization bitrate " + initBitrate + " does not match. Throttling enabled."
            } else if (segItem.isInit) {
                throttled = false
                initBitrate = segItem.expectedSize
                message = "PlayAssure bandwidth monitor: Requested bitrate: " + segItem.expectedSize + ". Media initialization section requested. Normal playback continuing."
            } else if (segItem.isVideo && !segItem.isKey) {
                // A video segment that matches the last init section also ends the mismatch.
                if (segItem.expectedSize == initBitrate) {
                    throttled = false
                    message = "PlayAssure bandwidth monitor: Requested bitrate: " + segItem.expectedSize + ". Media initialization section matches requested bitrate. Normal playback continuing."
                }
                else if (segItem.expectedSize != currentBitrate) { // we have a new size rendition!
                    // The flag moves from the previous rendition to the new one, so only the
                    // stream being throttled at is flagged.
                    var streamId = config.progressivePreferredVideoStreams.indexOfFirst { t->t.rootBitrate == currentBitrate  }
                    if (streamId == -1) Logger.Forest.e("No video stream found with matching bitrate of $currentBitrate") else config.progressivePreferredVideoStreams[streamId].isFlagged = false
                    currentBitrate = segItem.expectedSize
                    streamId = config.progressivePreferredVideoStreams.indexOfFirst { t->t.rootBitrate == currentBitrate  }
                    if (streamId == -1) Logger.Forest.e("No video stream found with matching bitrate of $currentBitrate") else config.progressivePreferredVideoStreams[streamId].isFlagged = true
                    message = "PlayAssure bandwidth monitor: Requested bitrate: " + segItem.expectedSize + ". Media initialization bitrate " + initBitrate + " still does not match. Throttling will continue at updated bitrate."
                } else {
                    message = "PlayAssure bandwidth monitor: Requested bitrate: " + segItem.expectedSize + ". Media initialization bitrate " + initBitrate + " still does not match. Throttling will continue at previous bitrate."
                }
            } else {
                Logger.Forest.v("PlayAssure bandwidth monitor: Media initialization bitrate $initBitrate still does not match. Throttling non-video segment ${segItem.sourceUrl}" + " at bitrate $throttleBitrate")
            }
            Logger.Forest.v(message)
            // Leaving InitSectionMismatch makes isInitMismatch evaluate the next segment afresh.
            if (!throttled) {
                state = NoStateChangeMeansNormalPlaybackInCircumstances
                config.playerThrottled = false
                var streamId = config.progressivePreferredVideoStreams.indexOfFirst { t->t.rootBitrate == currentBitrate  }
                if (streamId == -1) Logger.Forest.e("No video stream found with matching bitrate of $currentBitrate") else config.progressivePreferredVideoStreams[streamId].isFlagged = false
            } else throttleResponse(response, currentBitrate, realDlDur)
        } else when (config.processingMode) {
            /** Basic mode  */
            Basic -> Logger.Forest.v("PlayAssure bandwidth monitor: Normal playback continuing with Basic processing mode for segment " + segItem.sourceUrl)
            else -> if (segItem.isVideo && !segItem.isKey) {
                val requestedBitrate = segItem.expectedSize
                if (config.preferredVideoStream == null) {
                    throw IllegalArgumentException("Preferred Video Stream not set!")
                }
                // Record the state of the monitor at the beginning for reference
                val oldState = state
                // These snapshots feed the log messages below, which compare the old state and
                // stream with the new ones.
                val orgPreferredStream = config.preferredVideoStream!!
                val orgThrottled = throttled
                val bwStats = config.bitrateStatistics
                // Control limits can only be used once enough measurements have been made
                if (bwStats.size >= bwStats.windowSize) {
                    // bwStats.mean is compared in megabits, so the request is scaled down. For
                    // example, a mean of 3.2 against a request of 4,000,000 (4.0) counts as too
                    // little bandwidth.
                    if (bwStats.mean < requestedBitrate / 1e6) {
                        // Keep track of our state before modifying
                        val previousStreamIndex = streamIndex
                        // The old stream's flag is cleared before a possible switch. The stream
                        // chosen is flagged again below.
                        config.preferredVideoStream!!.isFlagged = false
                        val targetBandwidth = (bwStats.mean * 1e6)
                        // In Backstop mode the preferred stream is left as it is and is only
                        // flagged. The throttle values come from initThrottle, because
                        // computeThrottleBitrate below runs only in Monitor mode.
                        if (config.processingMode != Backstop) {
                            if (config.playAssureLoggingEnabled) Logger.Forest.v("Bandwidth mean $targetBandwidth is below requested bitrate $requestedBitrate.")
                            // Pick the highest bitrate below the current bandwidth mean.
                            var newStream: VariantStreamItem? = null
                            var i = config.progressivePreferredVideoStreams.lastIndex
                            while (i > -1) {
                                // The scan from the end picks the highest stream below the mean.
                                // This relies on the list being ordered by ascending rootBitrate,
                                // an order updatePreferredStream assumes too.
                                if (config.progressivePreferredVideoStreams[i].rootBitrate < targetBandwidth) break
                                i--
                            }
                            if (i > -1) {
                                streamIndex = i
                                newStream = config.progressivePreferredVideoStreams[streamIndex]
                            }
                            // No stream is below the bandwidth mean; fall back to the lowest one
                            if (newStream == null) {
                                Logger.Forest.w("No bitrate exists below the current bandwidth mean.  Playback likely to halt!")
                                streamIndex = 0
                                newStream = config.progressivePreferredVideoStreams[streamIndex]
                            }
                            if (newStream == config.preferredVideoStream) {
                                if (config.playAssureLoggingEnabled) Logger.Forest.v("Bandwidth mean is below current bitrate but preferred stream is unchanged.")
                            } else {
                                if (config.playAssureLoggingEnabled) Logger.Forest.v("Updating preferred video stream to below bandwidth mean.  Bitrate changed from ${config.preferredVideoStream!!.rootBitrate} to ${newStream.rootBitrate}.")
                                config.preferredVideoStream = newStream
                            }
                        }
                        // The stream that is kept or newly chosen is the one marked as throttled.
                        config.preferredVideoStream!!.isFlagged = true
                        // Enter the state again only if it is new or the preferred stream has changed since entering it
                        if (state != NotEnoughBandwidth || previousStreamIndex != streamIndex) {
                            state = NotEnoughBandwidth
                            if (config.processingMode == Monitor) computeThrottleBitrate()
                            throttled = true
                            hitCount = 0
                            missCount = 0
                            config.playerThrottled = true
                            // The statistics restart after throttling begins. Until the window
                            // fills again, requests take the branch that sets StartValue, and
                            // throttled stays true, so throttling continues meanwhile.
                            bwStats.reset()
                        }
                    } else {
                        if (orgThrottled) {
                            // Only requests at or above the target bitrate count as hits
                            if (requestedBitrate >= targetBitrate) {
                                hitCount++
                                if (bwStats.isOutOfControl()) {
                                    if (config.processingMode == Monitor) {
                                        // One miss short of the threshold, recordMiss reaches it
                                        // and lowers the stream. Its Miss state is then replaced
                                        // here.
                                        if (missCount == config.throttlePlayerRequestsRequiredForBitrateChange - 1) {
                                            recordMiss()
                                            state = NotEnoughBandwidthOrBandwidthArtifacts
                                        } else {
                                            // Hits must be consecutive while throttling
                                            state = BitratExceedsControlLimitGoodIndicator
                                            hitCount = 0
                                            // Because no miss is counted at index 0, recordMiss is
                                            // not driven toward its lowest-stream assertion from
                                            // this path.
                                            if (streamIndex != 0) ++missCount  // misses are ignored at the lowest bitrate
                                        }
                                    } else {
                                        state = BitratExceedsControlLimitGoodIndicator
                                        hitCount = 0
                                        if (streamIndex != 0) ++missCount  // misses are ignored at the lowest bitrate
                                    }
                                    bwStats.reset()
                                } else {
                                    // hitCount is zeroed on every control-limit violation, so the
                                    // threshold counts consecutive clean hits.
                                    if (hitCount == config.throttlePlayerRequestsRequiredForBitrateChange) {
                                        // Hit threshold reached, so stop throttling
                                        state = ThrottlingDoneIndicator
                                        // Reaching the hit threshold clears the flag and the
                                        // shared playerThrottled state together with the local
                                        // throttled flag.
                                        config.preferredVideoStream!!.isFlagged = false
                                        config.playerThrottled = false
                                        throttled = false
                                    } else
                                        state = PlayerRequestMeetsExceedsThrottledBitrateButStillNotAtThreshold
                                }
                            } else {
                                // A request below the target bitrate while throttled counts as a
                                // miss.
                                recordMiss()
                            }
                        } else {
                            // When not throttling, the preferred stream follows the player's
                            // request before the control limits are checked. In Backstop mode
                            // updatePreferredStream returns without changes.
                            updatePreferredStream(requestedBitrate)
                            if (bwStats.isOutOfControl()) {
                                // Control limit violation; throttle at the requested bitrate's stream
                                state = ControlLimitViolationPerRequestThrottlingApplies
                                // Throttling starts at the stream that updatePreferredStream just
                                // matched to the request.
                                if (config.processingMode == Monitor) computeThrottleBitrate()
                                throttled = true
                                hitCount = 0
                                missCount = 0
                                config.preferredVideoStream!!.isFlagged = true
                                config.playerThrottled = true
                                bwStats.reset()
                            } else {
                                config.preferredVideoStream!!.isFlagged = false
                                config.playerThrottled = false
                                state =  NoStateChangeMeansNormalPlaybackInCircumstances
                            }
                        }
                    }
                } else {
                    // Not enough measurements yet, so update stream as normal
                    // and take no action besides monitoring bandwidth and bitrates
                    state = StartValue
                    updatePreferredStream(requestedBitrate)
                }
                if (config.playAssureLoggingEnabled) {
                    var message = ""
                    when (state) {
                        StartValue -> message = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Control limit threshold not established, normal playback continuing."
                        BitratExceedsControlLimitGoodIndicator -> if (streamIndex == 0) {
                            message = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Bitrate hit recorded with a control limit violation, hit count reset to 0. Misses are ignored when throttling at the lowest bitrate. Hits: " + hitCount + " Misses: " + missCount + " Threshold: " + config.throttlePlayerRequestsRequiredForBitrateChange + '.'
                        }
                        else {
                            message = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Bitrate hit recorded with a control limit violation, hit count reset to 0 and miss recorded. Hits: " + hitCount + " Misses: " + missCount + " Threshold: " + config.throttlePlayerRequestsRequiredForBitrateChange + '.'
                        }
                        ControlLimitViolationPerRequestThrottlingApplies -> message = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Control limit violation, throttling enabled for bitrate ${config.preferredVideoStream!!.rootBitrate}."
                        NotEnoughBandwidth -> if (oldState == NotEnoughBandwidth && orgPreferredStream == config.preferredVideoStream) {
                            message = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Bandwidth mean ${bwStats.mean * 1e6} is still below requested bitrate, throttling will continue."
                        } else if (orgThrottled) {
                            message = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Bandwidth mean ${bwStats.mean * 1e6} is still below requested bitrate, lowering throttle bitrate from ${orgPreferredStream.rootBitrate} to ${config.preferredVideoStream!!.rootBitrate}."
                        } else {
                            message = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Bandwidth mean ${bwStats.mean * 1e6} is below requested bitrate, throttling enabled for bitrate ${config.preferredVideoStream!!.rootBitrate}."
                        }
                        NoStateChangeMeansNormalPlaybackInCircumstances -> message = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Normal playback continuing."
                        PlayerRequestMeetsExceedsThrottledBitrateButStillNotAtThreshold -> message = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Bitrate hit recorded. Hits: " + hitCount + " Misses: " + missCount + " Threshold: " + config.throttlePlayerRequestsRequiredForBitrateChange + '.'
                        NotEnoughBandwidthOrBandwidthArtifacts -> message = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Bitrate hit recorded with a control limit violation but miss threshold reached. Lowering throttle bitrate from ${orgPreferredStream.rootBitrate} to ${config.preferredVideoStream!!.rootBitrate}."
                        ThrottlingDoneIndicator -> message = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Request hit threshold reached, throttling disabled."
                        MissButTurnArentMeantToBeOnYet -> message = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Bitrate miss recorded. Hits: " + hitCount + " Misses: " + missCount + " Threshold: " + config.throttlePlayerRequestsRequiredForBitrateChange + '.'
                        Miss -> message = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Request miss threshold reached, lowering throttle bitrate from ${orgPreferredStream.rootBitrate} to ${config.preferredVideoStream!!.rootBitrate}."
                        InitSectionMismatch -> message = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. MediaInitialization Section Mismatch"
                        else -> {
                        }
                    }
                    Logger.Forest.v(message)
                }
                // Apply throttling if necessary
                if (throttled && throttleBitrate != targetBitrate) throttleResponse(response, throttleBitrate, realDlDur)
            } else {
                // Non-video segments follow the same throttle as video, so they do not bypass the
                // limit.
                if (throttled && throttleBitrate != targetBitrate) {
                    // Throttle non-video segments at the current throttle bitrate as well
                    Logger.Forest.v("PlayAssure bandwidth monitor: Throttling non-video segment ${segItem.sourceUrl} at bitrate $throttleBitrate")
                    throttleResponse(response, throttleBitrate, realDlDur)
                } else {
                    Logger.Forest.v("PlayAssure bandwidth monitor: Normal playback continuing for non-video segment ${segItem.sourceUrl}")
                }
            }
        }
    }

    /**
     * Tracks the media initialization section bitrate and checks video segments against it.
     *
     * @param segItem a request segment
     * @return true if a media initialization section mismatch is active or detected for this segment
     */
    private fun isInitMismatch(segItem: SegmentStreamItem): Boolean {
        // Once a mismatch is active it stays in effect. onSegmentResponse clears it by changing
        // state when throttled becomes false.
        return if (state == InitSectionMismatch) true
        else {
            val initSectionBitrate = segItem.expectedSize
            // An init section with a size of 0 is ignored. initBitrate stays 0 until a positive
            // one arrives, and while it is 0 no video segment is checked.
            if (segItem.isInit && initSectionBitrate > 0L) {
                initBitrate = initSectionBitrate
                Logger.Forest.v("Media Initialization Section set at bitrate ${segItem.expectedSize}")
                false
            } else if (segItem.isVideo && !segItem.isKey && initBitrate > 0L) {
                if (initBitrate != segItem.expectedSize) {
                    Logger.Forest.v("Media Initialization Section mismatch. Bitrate was $initBitrate, request is ${segItem.expectedSize}")
                    true
                } else false
            } else false
        }
    }
}
