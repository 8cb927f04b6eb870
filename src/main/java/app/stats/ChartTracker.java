package app.stats;

/**
 * Chart stats for the app.
 */
public final class ChartTracker extends MovingRangeChart {


    public final boolean enabled;


    /**
     * Total number of client request events
     */
    public long totalEvents;

    /**
     * Total number of errors (segment not available)
     */
    public long totalErrors;

    /**
     * Total number of request retries
     */
    public long totalRetries;

    /**
     * Request severity
     */
    public long pendingRequests;
    /**
     * Write (background) severity
     */
    public long pendingWrites;

    /**
     * Read severity
     */
    public long pendingReads;

    /**
     * Request streak count
     */
    public int streakCount;

    /**
     * Maximum streak count
     */
    public int maxStreak;

    /**
     * Count set bits in the low byte of an integer (population count)
     */
    public final int countBits(int n) {
        // Only the low 8 bits are counted, so the result is 0 to 8; n = 11 (binary 1011) gives 3.
        n = n - (n >> 1 & 0x55);
        n = (n & 0x33) + (n >> 2 & 0x33);
        return (n + (n >> 4) & 0xf) * 1;
    }

    public ChartTracker(int rangeWindow, boolean enable) {
        super(rangeWindow);
        this.enabled = enable;
    }

    public final boolean hasActivity() {

        // A counter counts as activity only when positive.
        return pendingRequests > 0 || pendingWrites > 0 || pendingReads > 0;
    }

    /**
     * Clears only the pending counters; totals, streaks and chart state are kept.
     */
    public final void reset() {
        pendingRequests = 0;
        pendingWrites = 0;
        pendingReads = 0;
    }


}
