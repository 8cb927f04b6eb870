package app.stats;

/**
 * Individual - Moving Range
 */
public class MovingRangeChart extends ControlChart
{

    /**
     * Total of ranges (sum of differences between consecutive values)
     */
    public double rangeSum;

    /**
     * Previous sample value for range calculation
     */
    public double previousValue;

    /**
     * Total number of samples
     */
    public long count;

    /**
     * Number of samples in the moving range window
     */
    public int windowSize;

    public MovingRangeChart(long size, double total, double minimum, double maximum, double lowerLimit, double upperLimit, double movingRange, double mean, double rangeSum, double previousValue, long count, int windowSize) {
        super(size, total, minimum, maximum, lowerLimit, upperLimit, movingRange, mean);
        this.rangeSum = rangeSum;
        this.previousValue = previousValue;
        this.count = count;
        this.windowSize = windowSize;
    }

    /**
     * Starts empty; minimum begins at Double.MAX_VALUE so any first sample replaces it.
     */
    public MovingRangeChart(int rangeWindow)
    {
        //noinspection ConstantConditions
        this(0L, 0, Double.MAX_VALUE, Double.MIN_VALUE, 0, 0, 0, 0, 0, 0, 0, rangeWindow);
    }

    /**
     * Average range (sum of ranges / count of ranges)
     */
    public final double averageRange() {
        // n samples give n - 1 moving ranges, so fewer than two samples throw; count 5 with
        // rangeSum 8 gives 2.
        if (this.count - 2 + 1 >= 1) {
            return this.rangeSum / (this.count - 2 + 1);
        } else {
            throw new IllegalArgumentException("At last 1 moving range required");
        }
    }

    /**
     * Standard deviation using subgroup size of 2 (averageRange / 1.128)
     */
    public final double sigma()
    {
        double averageRange = averageRange();
        int subgroupSize = 2;
        // Subgroup size 2 reads index 0, d2 = 1.128; an average range of 2.256 gives sigma 2.
        Double d2 = ChartConstants.d2Constants[subgroupSize - 2];
        return averageRange / d2;
    }

    /**
     * Spread (using formula -> spread = sigma * d3)
     */
    public final double spread()
    {
        int subgroupSize = 2;
        // Index 0 gives d3 = 0.8525, so sigma 2 yields a spread of 1.705.
        Double d3 = ChartConstants.d3Constants[subgroupSize - 2];
        return sigma() * d3;
    }

    /**
     * LCL = mean - 3(sigma)
     */
    public final double lowerLimit() {
        // Throws through sigma when fewer than two samples exist; mean 10 with sigma 2 gives 4.
        return mean - sigma() * 3;
    }

}
