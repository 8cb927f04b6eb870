/*
 * Holds tables of d2 and d3 control chart constants as boxed Doubles; callers index them by
 * subgroup size minus two, as MovingRangeStats does with [2 - 2].
 */
package statistics;

import org.jetbrains.annotations.NotNull;

public final class ControlChartConstants {
    @NotNull
    public final static Double[] d2Values = { 1.128, 1.693, 2.059, 2.326, 2.534, 2.704, 2.847, 2.970, 3.078, 3.173, 3.258, 3.336, 3.407, 3.472, 3.532, 3.588, 3.640, 3.689, 3.735, 3.778, 3.819, 3.858, 3.895, 3.931, 3.964, 3.997, 4.027, 4.057, 4.086, 4.113, 4.139, 4.165, 4.189, 4.213, 4.236, 4.259, 4.280, 4.301, 4.322, 4.341, 4.361, 4.379, 4.398, 4.415, 4.433, 4.450, 4.466, 4.482, 4.498 };

    /**
     * Has 24 entries against 49 in d2Values, so an index that works for d2Values can be out of
     * range here.
     */
    @NotNull
    public final static Double[] d3Values = { 0.8525, 0.8884,0.8798, 0.8641, 0.8480, 0.8332, 0.8198, 0.8078, 0.7971, 0.7873, 0.7785, 0.7704, 0.7630, 0.7562, 0.7499, 0.7441, 0.7386, 0.7335, 0.7287, 0.7242, 0.7199, 0.7159, 0.7121, 0.7084 };
}
