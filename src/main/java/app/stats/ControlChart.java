package app.stats;

/**
 * Control chart base: running statistics of the samples and the chart's limits.
 */
public class ControlChart
{
    protected long size;

    /**
     * Sum of the samples
     */
    public double total;

    public double minimum;

    public double maximum;

    protected double lowerLimit;

    protected double upperLimit;

    protected double movingRange;

    /**
     * Running mean of the samples
     */
    public double mean;

    /**
     * Running second, third and fourth central moments (sums of powers of the deviations)
     */
    public double m2;

    public double m3;

    public double m4;

    /**
     * Count of samples that failed at least one special-cause test (out of statistical control)
     */
    public long outOfControlCount;

    public ControlChart(long size, double total, double minimum, double maximum, double lowerLimit, double upperLimit, double movingRange, double mean) {
        this.size = size;
        this.total = total;
        this.minimum = minimum;
        this.maximum = maximum;
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.movingRange = movingRange;
        this.mean = mean;
    }
}
