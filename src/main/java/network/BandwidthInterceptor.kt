/*
 * Times each HTTP exchange passed through this OkHttp interceptor and logs the response. For video
 * segment responses with a known body length, it turns size and elapsed time into megabits per
 * second. Each such sample updates the shared statistics object held by the config in one pass:
 * count, min, max, mean, a variance sum, a third-moment sum and a sum of successive differences.
 * After the warm-up count, three lower-side control rules are checked and their failures counted.
 * config.updateCacheStatus() is then called, and the log line is written last.
 */
package network

import app.manifest.StreamSegment
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.utility.Logger.Forest
import com.briridor.playassure.PlayAssureConfigImpl
import okhttp3.Interceptor
import okhttp3.Response
import statistics.SpecialCausesResult
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Interceptor that logs each response and records bandwidth statistics for video segments
 */
internal class BandwidthInterceptor(private val config: PlayAssureConfigImpl, private val description: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // start clock
        val t1 = System.nanoTime()

        // execute request
        val response = chain.proceed(request)

        // stop clock
        val t2 = System.nanoTime()

        // calculate in milliseconds
        val timeMs = TimeUnit.NANOSECONDS.toMillis((t2 - t1))

        // convert to bits
        val bits = response.body()!!.contentLength() * 8.0
        // These defaults reach the log when the length is -1 or the response is not sampled.
        var contentLengthStr = "unknown-length"
        var genericBandwidth = ""
        var stats = ""
        if (response.body()!!.contentLength() != -1L) {
            contentLengthStr = "${response.body()!!.contentLength()}-byte"

            // elapsed time in seconds
            val seconds = (t2 - t1).toDouble() / 1_000_000_000.0
            // For example, 2,000,000 bytes is 16,000,000 bits, and over 0.5 s that gives 32 mbps.
            val mbps: Double = (bits / seconds) / 1_000_000.0

            // record statistics in SPC test calculator

            // only video segments are sampled
            val seg = request.tag() as? StreamSegment
            // The request tag must be a StreamSegment of type Segment that is flagged as video.
            // Any other tag, or no tag, skips all statistics.
            if (request.tag() != null && seg?.type == StreamItemType.Segment && seg.isVideo) {

                val baseTestCalculator = config.bitrateStatistics

                val resultSet = mutableSetOf<SpecialCausesResult>()

                // Update our running calculation with the new value
                var delta = (mbps - baseTestCalculator.mean)
                // delta is taken against the old mean before count grows, while deltaOverCount
                // uses the new count. For example, with old mean 10, count 1 and a sample of 14:
                // delta is 4, count becomes 2, deltaOverCount is 2, term1 is 8, the mean becomes
                // 12 and varianceSum gains 8.
                baseTestCalculator.count++
                baseTestCalculator.min = baseTestCalculator.min.coerceAtMost(mbps)
                baseTestCalculator.max = baseTestCalculator.max.coerceAtLeast(mbps)
                var deltaOverCount = delta / baseTestCalculator.count
                var term1 = delta * deltaOverCount * (baseTestCalculator.count - 1)
                baseTestCalculator.mean += deltaOverCount
                // The third-moment step must read varianceSum before it is increased on the next
                // line, so these two lines cannot be swapped.
                baseTestCalculator.thirdMoment+=term1 * deltaOverCount * ((baseTestCalculator.count-2).toDouble())- 3*deltaOverCount * baseTestCalculator.varianceSum
                baseTestCalculator.varianceSum+=term1

                // now work out the range
                if (baseTestCalculator.count==1L) {
                    // The first sample has no predecessor, so it only seeds lastValue. Later
                    // samples add their absolute difference from it to rangeSum.
                    baseTestCalculator.lastValue = mbps
                } else {
                    val value = abs(baseTestCalculator.lastValue - mbps)
                    baseTestCalculator.rangeSum+=value
                    baseTestCalculator.lastValue = mbps
                    // The rules run only once count exceeds warmupSamples. The running moments
                    // above still update during warm-up.
                    if (baseTestCalculator.count>baseTestCalculator.warmupSamples) {
                        // first check if we have a failure of type I on any of the tests
                        // rule1
                        if (mbps < (baseTestCalculator.mean - 3 * baseTestCalculator.stdDev())) {
                            baseTestCalculator.test1Failures++
                            baseTestCalculator.test1FailuresTotal++
                            resultSet.add(SpecialCausesResult.SpecialCausesTestsITest1Failed)
                            if (baseTestCalculator.debugEnabled) Forest.v("Test 1 I failure. Sample: ${baseTestCalculator.count}, Value: $mbps, Mean: ${baseTestCalculator.mean}, Control Limit: ${baseTestCalculator.mean - 3 * baseTestCalculator.stdDev()}")
                        }

                        // rule 2: keeps the last three samples
                        val test2Bit = if (mbps < (baseTestCalculator.mean -  baseTestCalculator.stdDev() * 2)) { 1 } else { 0 }
                        // Each sample shifts one bit in, and the 0x07 mask keeps only the last
                        // three. For example, history 0b011 followed by a 0 bit gives 0b110, which
                        // has two ones, so the rule fails.
                        baseTestCalculator.test2History = ((baseTestCalculator.test2History shl 1) or test2Bit) and 0x07
                        if (baseTestCalculator.test2History.countOneBits() >= 2) {
                            baseTestCalculator.test2Failures++
                            baseTestCalculator.test2FailuresTotal++
                            resultSet.add(SpecialCausesResult.SpecialCausesTestsITest2Failed)
                            if (baseTestCalculator.debugEnabled) Forest.v("Test 2 I failure. Sample: ${baseTestCalculator.count}, Value: $mbps, Mean: ${baseTestCalculator.mean}, Control Limit: ${baseTestCalculator.mean - 2 * baseTestCalculator.stdDev()}")
                        }

                        // rule 3: keeps the last five samples
                        val test3Bit = if (mbps < (baseTestCalculator.mean -  baseTestCalculator.stdDev())) { 1 } else { 0 }
                        // The 0x1F mask keeps five bits, so four of the last five samples below
                        // mean minus one stdDev trip this rule.
                        baseTestCalculator.test3History = ((baseTestCalculator.test3History shl 1) or test3Bit) and 0x1F
                        if (baseTestCalculator.test3History.countOneBits() >= 4) {
                            baseTestCalculator.test3Failures++
                            baseTestCalculator.test3FailuresTotal++
                            resultSet.add(SpecialCausesResult.SpecialCausesTestsITest3Failed)
                            if (baseTestCalculator.debugEnabled) Forest.v("Test 3 I failure. Sample: ${baseTestCalculator.count}, Value: $mbps, Mean: ${baseTestCalculator.mean}, Control Limit: ${baseTestCalculator.mean -  baseTestCalculator.stdDev()}")
                        }

                        // AllPassed is added only when no rule failed. failedSamples therefore
                        // rises once per failing sample, not once per failed rule.
                        if (resultSet.isEmpty()) resultSet.add(SpecialCausesResult.SpecialCausesTestsAllPassed)
                        if (!resultSet.contains(SpecialCausesResult.SpecialCausesTestsAllPassed)) baseTestCalculator.failedSamples++

                    }
                }

                // update
                config.updateCacheStatus()
                stats = "${config.bitrateStatistics.mean} mean mbps"
                genericBandwidth = "$mbps current mbps"
            }
        }

        // For samples that were not recorded, the bandwidth and stats fields stay empty in this
        // line.
        Forest.v("$description: <-- ${response.code()}${if (response.message().isEmpty()) "" else " ${response.message()}"} ${response.request().url()} (${timeMs}ms $contentLengthStr body ${genericBandwidth} ${stats})")

        return response
    }

}
