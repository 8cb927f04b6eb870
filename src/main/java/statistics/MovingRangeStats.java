/*
 * Keeps running measurement statistics from ControlChartBase plus a running sum of moving ranges,
 * and turns that sum into an average moving range and a sigma estimate.
 */
package statistics;

/**
 *  MovingRangeStats
 *
 *  Running statistics for a set of measurements, together with the sums used for moving range statistics
 */

public class MovingRangeStats extends ControlChartBase {
    public double rangeSum;
    public double rangeSumAlt;
    public long lastUpdateTime;

    public final int windowSize;

    public MovingRangeStats(long count, double min, double max, double avg, double variance,
                     double std, double kurtosis, double skewness,
            double rangeSum, double rangeSumAlt, long lastUpdateTime, int windowSize) {
        super(count, min, max, avg, variance, std, kurtosis, skewness);
        this.rangeSum = rangeSum;
        this.rangeSumAlt = rangeSumAlt;
        this.lastUpdateTime = lastUpdateTime;
        this.windowSize = windowSize;


    }

    /**
     * Starts with count 0, so averageMovingRange throws until count reaches 2.
     */
    public MovingRangeStats(int windowSize) {
        this(0, 0.0, Double.MAX_VALUE, Double.MIN_VALUE, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0, windowSize);
    }

    /**
     * With count measurements there are count - 1 consecutive ranges, so at least two measurements
     * are needed; e.g. count 5 and rangeSum 8.0 give 8.0 / 4 = 2.0.
     */
    public final double averageMovingRange()  {
        if (count - 2L + 1L >= 1L) {
            return rangeSum / (count - 2L + 1L);
        }
        throw new IllegalArgumentException("At last 1 moving range required");
    }

    public final double estimateSigma() {
        double mRE = averageMovingRange();
        // Divides by the first d2 constant, the one for ranges between two points: 2.0 / 1.128 ≈
        // 1.77.
        return mRE / ControlChartConstants.d2Values[2 - 2];
    }
}
