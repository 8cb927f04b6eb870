package download

import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.utility.Logger
import com.briridor.playassure.PlayAssureConfigImpl
import statistics.SpecialCausesResult
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import app.manifest.StreamSegment
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * This is interceptor that implements the play assure statics hooks to be triggered any time
 * a segment is downloaded. This will cause the PlayAssure library to get updated information
 * on the segment to be used to trigger different events within the cache monitor
 */
class LoggingInterceptor(val config: PlayAssureConfigImpl, val description: String) :
    Interceptor {

    /**
     * Special intercept method that triggers the statistics events whenever segments are downloaded
     * @param chain Interceptor.Chain
     * @return Response
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        // The body is not read here, so tookMs and the bitrate cover the time until proceed
        // returns, not the full body transfer.
        val request: Request = chain.request()
        val t1 = System.nanoTime()
        val response = chain.proceed(request)
        val t2 = System.nanoTime()
        val tookMs = TimeUnit.NANOSECONDS.toMillis(t2 - t1)
        val contentLength = response.body!!.contentLength()
        // A content length of -1 means unknown. Such responses are only logged and never feed the
        // statistics.
        var length = if (contentLength != -1L) "$contentLength-byte" else "unknown-length"
        var currentStats = ""
        var globalStats = ""
        var currentBitrate = 0.0
        if (contentLength != -1L) {
            // Mbps = contentLength in bytes * 8 / seconds / 1e6
            currentBitrate = contentLength * 8.0 / ((t2 - t1) / 1e9) / 1e6
            // Only requests tagged with a video StreamSegment of type Segment
            // update the statistics.
            val taggedSegment = request.tag() as? StreamSegment
            if (taggedSegment?.type == StreamItemType.Segment && taggedSegment.video) {
                config.bitrateStatistics.run {
                    // count is incremented before the moment updates because deltaN divides by the
                    // new count.
                    count++
                    // statistics updates
                    total += currentBitrate
                    minimum = minimum.coerceAtMost(currentBitrate)
                    maximum = maximum.coerceAtLeast(currentBitrate)

                    // running update of the mean and the second to fourth central moments
                    val delta = currentBitrate - mean
                    val deltaN = delta / count
                    val deltaN2 = deltaN * deltaN
                    val term1 = delta * deltaN * (count - 1)
                    mean += deltaN
                    // The order matters. m4 needs the old m2 and m3, and m3 needs the old m2, so
                    // m4, m3 and m2 are updated in that order.
                    m4 += term1 * deltaN2 * (count * count - 3 * count + 3) + 6 * deltaN2 * m2 - 4 * deltaN * m3
                    m3 += term1 * deltaN * (count - 2) - 3 * deltaN * m2
                    m2 += term1

                    // check control limits
                    // The first sample has no predecessor. rangeSum therefore holds count - 1
                    // absolute differences.
                    if (count == 1L) {
                        // first one this is the start
                        previousValue = currentBitrate
                    } else {
                        val diff = abs(previousValue - currentBitrate)
                        rangeSum += diff
                        previousValue = currentBitrate

                        // Control limit checks start only after the first 'n' values seen
                        if (count > windowSize) {
                            // TEST 1: one point below the lower control limit
                            val errorCodes = mutableSetOf<SpecialCausesResult>()
                            if (currentBitrate < lowerLimit()) {
                                // Test 1 failed
                                test1FailuresTotal++
                                test1Failures++
                                errorCodes.add(SpecialCausesResult.SpecialCausesTestsITest1Failed)
                                // The counters above are updated whether or not logging is
                                // enabled.
                                if (enabled) {
                                    Logger.v("Test 1 I failure. Sample: $count, Value: $currentBitrate, Mean: $mean, Control Limit: ${lowerLimit()}")
                                }
                            }

                            // TEST2: points more than 2 standard deviations below the mean
                            test2History = if (currentBitrate < (mean - 2 * sigma())) {
                                ((test2History shl 1) or 0x0001) and 0x07
                            } else {
                                ((test2History shl 1) or 0x0000) and 0x07
                            }
                            if (countBits(test2History) >= 2) {
                                // Test 2 failed
                                test2FailuresTotal++
                                test2Failures++
                                errorCodes.add(SpecialCausesResult.SpecialCausesTestsITest2Failed)
                                if (enabled) {
                                    Logger.v("Test 2 I failure. Sample: $count, Value: $currentBitrate, Mean: $mean, Control Limit: ${(mean - 2 * sigma())}")
                                }
                            }

                            // TEST3: points more than 1 standard deviation below the mean
                            test3History = if (currentBitrate < mean - sigma()) {
                                ((test3History shl 1) or 0x0001) and 0x1F
                            } else {
                                ((test3History shl 1) or 0x0000) and 0x1F
                            }
                            if (countBits(test3History) >= 4) {
                                // Test 3 failed
                                test3FailuresTotal++
                                test3Failures++
                                errorCodes.add(SpecialCausesResult.SpecialCausesTestsITest3Failed)
                                if (enabled) {
                                    Logger.v("Test 3 I failure. Sample: $count, Value: $currentBitrate, Mean: $mean, Control Limit: ${mean - sigma()}")
                                }
                            }

                            // A sample with no failed test is marked as having passed all tests.
                            if (errorCodes.isEmpty()) {
                                // Passed all tests
                                errorCodes.add(SpecialCausesResult.SpecialCausesTestsAllPassed)
                            }
                            // outOfControlCount counts samples that failed at least one test, not
                            // the individual failures.
                            if (!errorCodes.contains(SpecialCausesResult.SpecialCausesTestsAllPassed)) {
                                outOfControlCount++
                            }
                        }
                    }

                }
                // log the global stats for this to see
                config.updateCacheStatus()
                // These strings are filled only for tracked segments. Other responses log them
                // empty.
                globalStats = "${config.bitrateStatistics.mean} mean mbps"
                currentStats = "$currentBitrate current mbps"
            }
        }

        Logger.v(
            "$description: <-- ${response.code}${
                if (response.message.isEmpty()
                ) "" else ' ' + response.message
            } ${response.request.url} (${tookMs}ms $length body $currentStats $globalStats)"
        )
        // The response is returned with its body unread, so the caller can still consume it.
        return response
    }

}
