package app.stats;

/**
 * Chart stats for the app.
 */
public final class ChartTracker extends MovingRangeChart {


    public final boolean enabled;


    /**
     * Total number of test 1 failures (a sample below the lower control limit)
     */
    public long test1FailuresTotal;

    /**
     * Total number of test 2 failures (2 of the last 3 samples more than 2 sigma below the mean)
     */
    public long test2FailuresTotal;

    /**
     * Total number of test 3 failures (4 of the last 5 samples more than 1 sigma below the mean)
     */
    public long test3FailuresTotal;

    /**
     * Test 1 failures since the counters were last cleared
     */
    public long test1Failures;
    /**
     * Test 2 failures since the counters were last cleared
     */
    public long test2Failures;

    /**
     * Test 3 failures since the counters were last cleared
     */
    public long test3Failures;

    /**
     * Test 2 window: a bit for each of the last 3 samples, set when more than 2 sigma below the mean
     */
    public int test2History;

    /**
     * Test 3 window: a bit for each of the last 5 samples, set when more than 1 sigma below the mean
     */
    public int test3History;

    /**
     * Count set bits in the low byte of an integer (population count)
     */
    public final int countBits(int n) {
        // Only the low 8 bits are counted, so the result is 0 to 8; n = 11 (binary 1011) gives 3.
        n = n - (n >> 1 & 0x55);
        n = (n & 0x33) + (n >> 2 & 0x33);
        return n + (n >> 4) & 0xf;
    }

    public ChartTracker(int rangeWindow, boolean enable) {
        super(rangeWindow);
        this.enabled = enable;
    }

    public final boolean hasActivity() {

        // A counter counts as activity only when positive.
        return test1Failures > 0 || test2Failures > 0 || test3Failures > 0;
    }

    /**
     * Clears only the pending counters; totals, streaks and chart state are kept.
     */
    public final void reset() {
        test1Failures = 0;
        test2Failures = 0;
        test3Failures = 0;
    }


}
