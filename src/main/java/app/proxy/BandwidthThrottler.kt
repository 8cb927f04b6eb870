/*
 * Decides, for each proxied media segment, whether the response is slowed to hold the player's
 * bandwidth down, and moves the preferred video stream kept in the shared config.
 * handleSegmentResponse is the entry point. It first checks, through hasInitMismatch, whether a
 * segment's endOffset differs from the one stored from the last encrypted segment. Otherwise, for
 * video segments that are not keys, it runs a state machine driven by the bitrateStatistics mean
 * and its control limit failure counters. The hit and miss counters, bitrateIndex and the state
 * field carry decisions from one call to the next, so requests must arrive in the order the player
 * makes them. When a response is to be slowed, applyThrottleDelay sets its chunk size and the
 * period between chunks.
 */
package app.proxy

import app.manifest.BitrateStream
import app.manifest.StreamSegment
import com.briridor.common.utility.Logger
import com.briridor.playassure.PlayAssureConfigImpl
import com.briridor.playassure.PlayAssureProcessingMode
import java.util.concurrent.TimeUnit

/**
 * Reads and changes state held in config: preferredVideoStream, the isFlagged marks on
 * progressivePreferredVideoStreams, playerThrottled and the test failure counters of
 * bitrateStatistics. Other holders of the same config therefore see each change made here. Code
 * here treats a higher index in progressivePreferredVideoStreams as a higher effectiveBandwidth
 * when stepping up and down.
 */
internal class BandwidthThrottler(val config: PlayAssureConfigImpl) {

    /**
     * Bandwidth of the preferred video stream as of the last computeThrottleBitrate call. While
     * throttled, a video request at or above it counts as a hit and one below it as a miss.
     */
    var targetBitrate: Long = 0

    /**
     * Rate passed to applyThrottleDelay on the normal path. It equals targetBitrate when the
     * preferred stream is the highest, and in that case no delay is applied.
     */
    var throttleBitrate: Long = 0

    /**
     * Fraction of the gap to the next higher stream that is added to targetBitrate; at 1.0 the
     * throttle bitrate equals that stream's bandwidth.
     */
    val stepFactor = 1.0

    // The current detected state or condition of the file download process, a value from 1 to 11
    var state: Int = 1

    // State of the throttling response decision which indicates whether throttling has started
    // and or remains in effect.
    var throttled: Boolean = false

    // The index (into the progressivePreferredVideoStreams list) of the bitrate that is
    // currently in effect
    var bitrateIndex: Int = 0

    // Count of the times a server bandwidth request has satisfied the minimum throttled
    // bitrate criteria
    var hits: Long = 0

    // Count of the times a server bandwidth request has not satisfied the minimum throttled
    // bitrate criteria.
    var misses: Long = 0

    // The bitrate of the most recent media initialization segment presented
    var initBitrate: Long = 0

    // The bitrate that is throttled while the media initialization section does not match
    var currentBitrate: Long = 0

    /**
     * Within this class, computeThrottleBitrate runs only in this Backstop setup or in Monitor
     * mode. In any other case targetBitrate and throttleBitrate stay 0.
     */
    init {
        // Select a throttling target bitrate / initial throttle bitrate using the preferred
        // video stream
        if (config.processingMode == PlayAssureProcessingMode.Backstop) {
            selectTargetBitrate()
        }
    }

    /**
     * Counts a request below targetBitrate while throttled. The stream is lowered only when misses
     * reaches the threshold exactly in Monitor mode. For example, with a threshold of 3 and misses
     * at 2, this call makes 3, resets both counters, moves bitrateIndex and the flag one stream
     * down, and recomputes both bitrates from that stream. Any other count, or any other mode,
     * only sets state 9 after the increment.
     */
    fun recordMiss() {
        misses++
        if (misses == (config.throttlePlayerRequestsRequiredForBitrateChange).toLong() && config.processingMode == PlayAssureProcessingMode.Monitor) {
            // Miss threshold reached, lower the throttle bitrate
            state = 10
            // Counters restart so that the lowered stream must earn its own hits and misses.
            hits = 0
            misses = 0
            if (bitrateIndex == 0) {
                assert (false) { "Bitrate miss cannot be recorded at the lowest available bitrate!" }
            } else {
                // The flag moves from the old preferred stream to the new one, so it follows the
                // preferred stream down.
                config.preferredVideoStream!!.isFlagged = false
                bitrateIndex--
                config.preferredVideoStream = config.progressivePreferredVideoStreams[bitrateIndex]
                config.preferredVideoStream!!.isFlagged = true
                // bitrateIndex is already lowered at this point, which computeThrottleBitrate
                // needs in order to pick the right pair of streams.
                computeThrottleBitrate()
            }
        } else {
            state = 9
        }
    }

    /**
     * Finds the preferred stream in progressivePreferredVideoStreams with indexOf. It throws if
     * preferredVideoStream is null, and throws IllegalArgumentException if the stream is not an
     * element of that list. On success it starts throttling with the stream flagged. If the stream
     * is the last in the list, both steps are undone, because computeThrottleBitrate then leaves
     * throttleBitrate equal to targetBitrate.
     */
    fun selectTargetBitrate() {
        val localPreferredVideoStream = requireNotNull(config.preferredVideoStream) { "Preferred Video Stream not set!" }
        bitrateIndex = config.progressivePreferredVideoStreams.indexOf(localPreferredVideoStream)
        if (bitrateIndex != -1) {
            // Set the target bitrate to the bandwidth of the preferred bitrate and throttle bitrate
            // to that of the next highest available bitrate. Throttling starts at once, with the
            // preferred stream flagged.
            computeThrottleBitrate()
            throttled = true
            localPreferredVideoStream.isFlagged = true
            if (bitrateIndex == (config.progressivePreferredVideoStreams.size - 1)) {
                // If already set at the highest available bitrate, then throttling is not necessary.
                Logger.w("Target bitrate $targetBitrate is already set at the highest bitrate. Throttling is not necessary.")
                throttled = false
                localPreferredVideoStream.isFlagged = false
            }
            if (config.playAssureLoggingEnabled) {
                if (throttled) {
                    Logger.v("Setting initial throttle bitrate to $throttleBitrate to achieve target bitrate of $targetBitrate. Using ${config.throttleDataChunkCount} data chunks for socket writes.")
                }
            }
        } else {
            throw IllegalArgumentException("Target bitrate $targetBitrate not found in available list of bitrates.")
        }
    }

    /**
     * Sets targetBitrate to the preferred stream's bandwidth and throttleBitrate one step above
     * it. The lower stream is read by bitrateIndex, not from preferredVideoStream, so callers must
     * update both together first. For example, streams at 2,000,000 and 3,500,000 with
     * bitrateIndex on the first give a difference of 1,500,000; times stepFactor 1.0,
     * throttleBitrate becomes 3,500,000. At the last index throttleBitrate stays equal to
     * targetBitrate.
     */
    fun computeThrottleBitrate() {
        targetBitrate = config.preferredVideoStream!!.effectiveBandwidth
        throttleBitrate = targetBitrate

        if (bitrateIndex < config.progressivePreferredVideoStreams.size - 1)
        {
            // Throttle above the target bitrate, stepping towards the next higher bitrate
            val lowerStream = config.progressivePreferredVideoStreams[bitrateIndex]
            val upperStream = config.progressivePreferredVideoStreams[bitrateIndex + 1]
            val bandwidthDiff = upperStream.effectiveBandwidth - lowerStream.effectiveBandwidth
            // The sum is a Double, and toLong truncates any fraction that a stepFactor other than
            // 1.0 produces.
            throttleBitrate = (targetBitrate + bandwidthDiff*stepFactor).toLong()
            if (config.playAssureLoggingEnabled) {
                Logger.v("Throttling started. Setting throttle bitrate to $throttleBitrate to achieve target bitrate of $targetBitrate.")
            }
        }
        else
        {
            if (config.playAssureLoggingEnabled) {
                Logger.v("Throttling started. Serving highest bitrate of $targetBitrate. Bandwidth will be monitored but not restricted.")
            }
        }
    }

    /**
     * Moves preferredVideoStream to the stream whose effectiveBandwidth equals the requested
     * bitrate, and keeps bitrateIndex in step. A lower value is searched for only below
     * bitrateIndex, and a higher one only above it. Nothing happens in Backstop mode or when the
     * bitrate already matches. This method changes neither isFlagged nor the two bitrates; the
     * state 3 path in handleSegmentResponse flags the stream and, in Monitor mode, recomputes them
     * after calling it.
     */
    fun selectPreferredBitrate(bitrate: Long) {
        if (config.processingMode == PlayAssureProcessingMode.Backstop) {
            return
        }
        if (bitrate != config.preferredVideoStream!!.effectiveBandwidth) {
            var foundStream: BitrateStream? = null
            if (bitrate < config.preferredVideoStream!!.effectiveBandwidth) {
                // Searching outward from the current index means that, if bandwidths repeat, the
                // exact match nearest to that index wins.
                for (index in bitrateIndex - 1 downTo 0) {
                    val candidateStream = config.progressivePreferredVideoStreams[index]
                    if (bitrate == candidateStream.effectiveBandwidth) {
                        foundStream = candidateStream
                        bitrateIndex = index
                        break
                    }
                }
            } else {
                for (index in bitrateIndex + 1 until config.progressivePreferredVideoStreams.size) {
                    val candidateStream = config.progressivePreferredVideoStreams[index]
                    if (bitrate == candidateStream.effectiveBandwidth) {
                        foundStream = candidateStream
                        bitrateIndex = index
                        break
                    }
                }
            }
            assert (foundStream != null) { "Unable to find matching bitrate to update preferredVideoStream!" }
            // Kotlin's assert throws only when JVM assertions are enabled. Otherwise an unmatched
            // bitrate leaves the preferred stream as it is.
            if (foundStream == null) return
            if (config.playAssureLoggingEnabled) {
                Logger.v("Updating preferred video stream.  Bitrate changed from ${config.preferredVideoStream!!.effectiveBandwidth} to ${foundStream!!.effectiveBandwidth}.")
            }
            config.preferredVideoStream = foundStream
        }
    }

    /**
     * Reports whether a request's endOffset differs from the one stored from the last encrypted
     * segment. The when takes the first branch that matches, so while state is 11 every segment
     * counts as a mismatch until handleSegmentResponse leaves that state. An encrypted segment
     * with a positive endOffset only records initBitrate and returns false. A video segment that
     * is not a key is compared only once initBitrate is above 0, and any other segment returns
     * false.
     */
    fun hasInitMismatch(segment: StreamSegment): Boolean {

        var initMismatch = false
        when {
            state == 11 -> {
                // The last requested segment does not match the media initialization section
                initMismatch = true
            }
            (segment.encrypted && segment.endOffset > 0) -> {
                // Remember the bitrate of the media initialization section
                initBitrate = segment.endOffset
                Logger.v("Media Initialization Section set at bitrate ${segment.endOffset}")
            }
            (segment.video && !segment.key && initBitrate > 0) -> {
                initMismatch = initBitrate != segment.endOffset
                if (initMismatch) {
                    Logger.v("Media Initialization Section mismatch. Bitrate was $initBitrate, request is ${segment.endOffset}")
                }
            }
        }

        return initMismatch
    }

    /**
     * Splits the response into throttleDataChunkCount equal chunks so that sending it takes about
     * as long as contentLength bytes at bitrate bits per second, less startTime, which is
     * subtracted from a nanosecond figure. For example, 1,000,000 bytes at 8,000,000 bit/s is
     * 1,000,000,000 ns; with startTime 200,000,000 that leaves 800,000,000, and with 4 chunks each
     * period is 200,000,000 ns. When startTime meets or exceeds the expected time, the response is
     * left unchanged.
     */
    fun applyThrottleDelay(response: MockResponse, bitrate: Long, startTime: Double) {

        // The length is padded by one less than the chunk count, so the split below rounds up
        val paddedLength = response.contentLength + config.throttleDataChunkCount - 1

        val expectedTimeNanos = response.contentLength * 8.0 / bitrate * 1_000_000_000.0 - startTime
        if (expectedTimeNanos > 0) {
            val sleepNanosPerBatch = (expectedTimeNanos / config.throttleDataChunkCount).toLong()

            // For example, contentLength 1001 with 4 chunks is padded to 1004, so 4 chunks of 251
            // carry all 1001 bytes. throttleDataChunkCount must be positive, because it is used as
            // a divisor.
            response.throttleBytesPerPeriod = paddedLength / config.throttleDataChunkCount
            response.throttlePeriod = sleepNanosPerBatch
            response.throttlePeriodUnit = TimeUnit.NANOSECONDS
        }

    }

    /**
     * Handles each segment response. A segment that is in, or entering, a media initialization
     * mismatch is handled first and returns early, throttled at the requested bitrate held in
     * currentBitrate. Otherwise, unless the mode is Basic, a video segment that is not a key
     * advances the state machine and may be slowed at throttleBitrate. Other segments are slowed
     * at throttleBitrate only while throttling is on.
     */
    fun handleSegmentResponse(response: MockResponse, segment: StreamSegment, startTime: Double) {

        if (hasInitMismatch(segment)) {

            var details = ""
            // The first mismatching request enters state 11. Later requests in state 11 choose
            // among the branches below by the kind of segment.
            if (state != 11) {

                state = 11

                // The flag moves from the preferred stream to the stream that matches the
                // requested bitrate, so the stream being served during the mismatch is the one
                // marked.
                config.preferredVideoStream?.isFlagged = false
                currentBitrate = segment.endOffset
                val index =
                    config.progressivePreferredVideoStreams.indexOfFirst { it.effectiveBandwidth == currentBitrate }
                if (index == -1) {
                    Logger.e("No video stream found with matching bitrate of $currentBitrate")
                } else {
                    config.progressivePreferredVideoStreams[index].isFlagged = true
                }
                throttled = true
                config.playerThrottled = true

                details =
                    "PlayAssure bandwidth monitor: Requested bitrate: ${segment.endOffset}. Media initialization bitrate $initBitrate does not match. Throttling enabled."

            } else if (segment.encrypted) {

                // A new encrypted segment replaces initBitrate and ends the mismatch.
                // currentBitrate keeps its old value so that the exit step below can unflag that
                // stream.
                throttled = false
                initBitrate = segment.endOffset
                details ="PlayAssure bandwidth monitor: Requested bitrate: ${segment.endOffset}. Media initialization section requested. Normal playback continuing."

            } else if (segment.video && !segment.key) {

                // Requesting the bitrate that matches initBitrate also ends the mismatch.
                if (segment.endOffset == initBitrate) {

                    throttled = false
                    details ="PlayAssure bandwidth monitor: Requested bitrate: ${segment.endOffset}. Media initialization section matches requested bitrate. Normal playback continuing."

                } else if (segment.endOffset != currentBitrate) {

                    // Move the throttled bitrate to the newly requested bitrate
                    var index = config.progressivePreferredVideoStreams.indexOfFirst { it.effectiveBandwidth == currentBitrate }
                    if (index == -1) {
                        Logger.e("No video stream found with matching bitrate of $currentBitrate")
                    } else {
                        config.progressivePreferredVideoStreams[index].isFlagged = false
                    }
                    currentBitrate = segment.endOffset
                    index = config.progressivePreferredVideoStreams.indexOfFirst { it.effectiveBandwidth == currentBitrate }
                    if (index == -1) {
                        Logger.e("No video stream found with matching bitrate of $currentBitrate")
                    } else {
                        config.progressivePreferredVideoStreams[index].isFlagged = true
                    }

                    details ="PlayAssure bandwidth monitor: Requested bitrate: ${segment.endOffset}. Media initialization bitrate $initBitrate still does not match. Throttling will continue at updated bitrate."

                } else {

                    // Throttle at the same bitrate again
                    details ="PlayAssure bandwidth monitor: Requested bitrate: ${segment.endOffset}. Media initialization bitrate $initBitrate still does not match. Throttling will continue at previous bitrate."

                }
            } else {

                Logger.v("PlayAssure bandwidth monitor: Media initialization bitrate $initBitrate still does not match. Throttling non-video segment ${segment.sourceUrl} at bitrate $throttleBitrate")

                // Keep throttling at the last set bitrate when a non-video segment is requested

            }
            Logger.v(details)

            // Leaving the mismatch sets state 2 and sends this response without delay. From the
            // next segment on, hasInitMismatch compares against initBitrate again.
            if (!throttled) {

                state = 2
                config.playerThrottled = false
                val index = config.progressivePreferredVideoStreams.indexOfFirst { it.effectiveBandwidth == currentBitrate }
                if (index == -1) {
                    Logger.e("No video stream found with matching bitrate of $currentBitrate")
                } else {
                    config.progressivePreferredVideoStreams[index].isFlagged = false
                }
                return

            }

            // Throttles at currentBitrate, the bitrate the player requested, rather than at
            // throttleBitrate.
            applyThrottleDelay(response, currentBitrate, startTime)

            return
        }

        if (config.processingMode == PlayAssureProcessingMode.Basic) {

            // Don't do any bitrate processing if the processing mode is set to basic
            Logger.v("PlayAssure bandwidth monitor: Normal playback continuing with Basic processing mode for segment ${segment.sourceUrl}")

        } else {

            // Only video segments that are not keys drive bitrate decisions
            if (segment.video && !segment.key) {

                val requestedBitrate = segment.endOffset
                var details = ""

                // require throws IllegalArgumentException when no preferred stream is set, before
                // any state changes.
                require(config.preferredVideoStream != null) { "Preferred Video Stream not set!" }
                // These snapshots let the log messages below tell how the state and the stream
                // changed during this request.
                val previousState = state
                val previousStream = config.preferredVideoStream!!
                val wasThrottled = throttled

                // Decisions wait until the statistics hold a full window of samples; before then,
                // only state 1 and selectPreferredBitrate apply.
                if (config.bitrateStatistics.count >= config.bitrateStatistics.windowSize) {

                    // The mean is compared in millions. With a mean of 2.5 and a request of
                    // 3,000,000 bit/s, 3,000,000 / 1,000,000.0 is 3.0, so this branch is taken and
                    // streams below 2,500,000 become candidates.
                    if (config.bitrateStatistics.mean < requestedBitrate / 1_000_000.0) {

                        // The bandwidth mean is below the requested bitrate
                        val previousIndex = bitrateIndex
                        config.preferredVideoStream!!.isFlagged = false
                        val meanBitrate = config.bitrateStatistics.mean * 1_000_000.0
                        // In Backstop mode the preferred stream is not changed here; it is only
                        // flagged again below.
                        if (config.processingMode != PlayAssureProcessingMode.Backstop) {
                            if (config.playAssureLoggingEnabled) {
                                Logger.v("Bandwidth mean $meanBitrate is below requested bitrate $requestedBitrate.")
                            }
                            // Pick the highest bitrate below the bandwidth mean
                            var lowerStream: BitrateStream? = null
                            for (index in config.progressivePreferredVideoStreams.lastIndex downTo 0) {
                                if (config.progressivePreferredVideoStreams[index].effectiveBandwidth < meanBitrate) {
                                    bitrateIndex = index
                                    lowerStream = config.progressivePreferredVideoStreams[index]
                                    break
                                }
                            }
                            if (lowerStream == null) {
                                Logger.w("No bitrate exists below the current bandwidth mean.  Playback likely to halt!")
                                bitrateIndex = 0
                                lowerStream = config.progressivePreferredVideoStreams[0]
                            }
                            if (lowerStream == config.preferredVideoStream) {
                                if (config.playAssureLoggingEnabled) {
                                    Logger.v("Bandwidth mean is below current bitrate but preferred stream is unchanged.")
                                }
                            } else {
                                if (config.playAssureLoggingEnabled) {
                                    Logger.v("Updating preferred video stream to below bandwidth mean.  Bitrate changed from ${config.preferredVideoStream!!.effectiveBandwidth} to ${lowerStream.effectiveBandwidth}.")
                                }
                                config.preferredVideoStream = lowerStream
                            }
                        }
                        // Flags the preferred stream again after the unflag above, whether or not
                        // the stream changed.
                        config.preferredVideoStream!!.isFlagged = true

                        // Re-entering state 4 at the same index does nothing more, so repeated
                        // low-mean requests do not keep resetting the counters. A first entry or a
                        // new index recomputes the bitrates in Monitor mode and restarts the hits,
                        // misses and failure counters.
                        if (state != 4 || previousIndex != bitrateIndex) {

                            state = 4
                            if (config.processingMode == PlayAssureProcessingMode.Monitor) {
                                computeThrottleBitrate()
                            }
                            throttled = true
                            hits = 0L
                            misses = 0L

                            config.playerThrottled = true

                            // Reset the control limit violation counters
                            config.bitrateStatistics.test1Failures = 0
                            config.bitrateStatistics.test2Failures = 0
                            config.bitrateStatistics.test3Failures = 0
                        }

                    } else if (throttled) {
                        // A request at or above targetBitrate is a hit; a lower one goes to
                        // recordMiss.
                        if (requestedBitrate >= targetBitrate) {
                            hits++

                            // A control limit violation was recorded since the counters were last reset
                            if (config.bitrateStatistics.test1Failures > 0 || config.bitrateStatistics.test2Failures > 0 || config.bitrateStatistics.test3Failures > 0) {

                                if (config.processingMode == PlayAssureProcessingMode.Monitor) {
                                    // At threshold minus one, the increment inside recordMiss
                                    // reaches the threshold, so a violation on a hit lowers the
                                    // stream. For example, with a threshold of 3 and 2 misses,
                                    // recordMiss makes 3 and steps down, and state is then
                                    // overwritten from 10 to 7.
                                    if (misses == (config.throttlePlayerRequestsRequiredForBitrateChange - 1).toLong()) {
                                        recordMiss()
                                        state = 7
                                    } else {
                                        state = 6
                                        hits = 0
                                        // A miss cannot be recorded at the last available throttle bitrate
                                        if (bitrateIndex!=0) {
                                            misses++
                                        }
                                    }
                                } else {
                                    state = 6
                                    hits = 0
                                    // A miss cannot be recorded at the last available throttle bitrate
                                    if (bitrateIndex!=0) {
                                        misses++
                                    }
                                }

                                // Reset the control limit violation counters
                                config.bitrateStatistics.test1Failures = 0
                                config.bitrateStatistics.test2Failures = 0
                                config.bitrateStatistics.test3Failures = 0

                            } else if (hits == config.throttlePlayerRequestsRequiredForBitrateChange.toLong()) {

                                // Control limit hit threshold was reached
                                state = 8
                                // Reaching the hit threshold with no violation since the last
                                // reset ends throttling and unflags the stream. Later requests
                                // then take the not-throttled branch until a violation or a low
                                // mean turns throttling on again.
                                config.preferredVideoStream!!.isFlagged = false
                                config.playerThrottled = false
                                throttled = false

                            } else {

                                // Control limit hit threshold has not been reached
                                state = 5

                            }

                        } else {

                            // Record a bitrate misses
                            recordMiss()

                        }

                    } else {

                        // Traffic is being prioritized but not throttled, but changes between encoded bitrates may
                        // be needed depending upon the observed network bitrate
                        selectPreferredBitrate(requestedBitrate)

                        // In this not-throttled branch, a violation starts throttling at the
                        // preferred stream as selectPreferredBitrate just left it.
                        // computeThrottleBitrate can rely on bitrateIndex, which that method keeps
                        // in step. Without a violation, the stream is unflagged and state 2 is
                        // set.
                        val limitViolated = config.bitrateStatistics.test1Failures > 0 || config.bitrateStatistics.test2Failures > 0 || config.bitrateStatistics.test3Failures > 0
                        if (limitViolated) {

                            // A control limit violation was recorded, so throttling starts
                            state = 3
                            if (config.processingMode == PlayAssureProcessingMode.Monitor) {
                                computeThrottleBitrate()
                            }
                            throttled = true
                            hits = 0L
                            misses = 0L

                            config.preferredVideoStream!!.isFlagged = true
                            config.playerThrottled = true

                            // Reset the control limit violation counters
                            config.bitrateStatistics.test1Failures = 0
                            config.bitrateStatistics.test2Failures = 0
                            config.bitrateStatistics.test3Failures = 0

                        } else {

                            // No control limit violation, normal playback continues
                            config.preferredVideoStream!!.isFlagged = false
                            config.playerThrottled = false
                            state = 2

                        }
                    }

                } else {

                    // Not enough samples yet to establish the control limit threshold
                    state = 1
                    // Before the window fills, the preferred stream still follows the bitrate the
                    // player requests.
                    selectPreferredBitrate(requestedBitrate)

                }

                if (config.playAssureLoggingEnabled) {

                    // Chooses the message from the value IndexUtils.decrementIndex returns for
                    // state; a value with no case leaves details empty.
                    when (IndexUtils.decrementIndex(state)) {
                        0 -> details = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Control limit threshold not established, normal playback continuing."
                        1 -> details = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Normal playback continuing."
                        2 -> details = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Control limit violation, throttling enabled for bitrate ${config.preferredVideoStream!!.effectiveBandwidth}."
                        3 -> {
                            // Uses the snapshots taken before the decision to tell apart three
                            // cases: an unchanged stream while the previous state was already 4, a
                            // lowered stream while throttling was already on, or throttling newly
                            // enabled.
                            details = if (previousState == 4 && previousStream == config.preferredVideoStream) {
                                "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Bandwidth mean ${config.bitrateStatistics.mean * 1_000_000.0} is still below requested bitrate, throttling will continue."
                            } else if (wasThrottled) {
                                "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Bandwidth mean ${config.bitrateStatistics.mean * 1_000_000.0} is still below requested bitrate, lowering throttle bitrate from ${previousStream.effectiveBandwidth} to ${config.preferredVideoStream!!.effectiveBandwidth}."
                            } else {
                                "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Bandwidth mean ${config.bitrateStatistics.mean * 1_000_000.0} is below requested bitrate, throttling enabled for bitrate ${config.preferredVideoStream!!.effectiveBandwidth}."
                            }
                        }
                        4 -> details = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Bitrate hit recorded. Hits: ${hits} Misses: ${misses} Threshold: ${config.throttlePlayerRequestsRequiredForBitrateChange}."
                        5 -> {
                            // The wording follows the rule above that no miss is counted while
                            // bitrateIndex is 0.
                            details = if (bitrateIndex == 0) {
                                "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Bitrate hit recorded with a control limit violation, hit count reset to 0. Misses are ignored when throttling at the lowest bitrate. Hits: ${hits} Misses: ${misses} Threshold: ${config.throttlePlayerRequestsRequiredForBitrateChange}."
                            } else {
                                "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Bitrate hit recorded with a control limit violation, hit count reset to 0 and miss recorded. Hits: ${hits} Misses: ${misses} Threshold: ${config.throttlePlayerRequestsRequiredForBitrateChange}."
                            }
                        }
                        6 -> details = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Bitrate hit recorded with a control limit violation but miss threshold reached. Lowering throttle bitrate from ${previousStream.effectiveBandwidth} to ${config.preferredVideoStream!!.effectiveBandwidth}."
                        7 -> details = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Request hit threshold reached, throttling disabled."
                        8 -> details = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Bitrate miss recorded. Hits: ${hits} Misses: ${misses} Threshold: ${config.throttlePlayerRequestsRequiredForBitrateChange}."
                        9 -> details = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. Request miss threshold reached, lowering throttle bitrate from ${previousStream.effectiveBandwidth} to ${config.preferredVideoStream!!.effectiveBandwidth}."
                        10 -> details = "PlayAssure bandwidth monitor: Requested bitrate: $requestedBitrate. MediaInitialization Section Mismatch"
                    }
                    Logger.v(details)
                }

                // No delay is applied when throttleBitrate equals targetBitrate, which
                // computeThrottleBitrate leaves so at the highest stream.
                if (throttled && throttleBitrate != targetBitrate) {
                    applyThrottleDelay(response, throttleBitrate, startTime)
                }

            } else if (throttled && throttleBitrate != targetBitrate) {

                // Segments on this path never move the state, the counters or the preferred
                // stream; they only reuse the current throttle setting.
                Logger.v("PlayAssure bandwidth monitor: Throttling non-video segment ${segment.sourceUrl} at bitrate $throttleBitrate")

                // Keep throttling at the last set bitrate, but check to make sure that throttleBitrate
                // isn't already set at the highest bitrate, otherwise non-video segments can continually throttled
                applyThrottleDelay(response, throttleBitrate, startTime)

            } else {

                // The response keeps whatever throttle settings it already had, since
                // applyThrottleDelay is not called.
                Logger.v("PlayAssure bandwidth monitor: Normal playback continuing for non-video segment ${segment.sourceUrl}")

                // Otherwise, just send the response along untouched

            }
        }

    }

}
