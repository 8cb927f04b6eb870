// Stand-in for the shaded media-player utilities (…exoplayer2.util.Util) the maker's build carries,
// which are not available here: xs:duration parsing and rounded-up division.
package com.briridor.exoplayer.com.google.android.exoplayer2.util

object Util {
    private val XS_DURATION = Regex(
        "^(-)?P(?:(\\d+(?:\\.\\d+)?)Y)?(?:(\\d+(?:\\.\\d+)?)M)?(?:(\\d+(?:\\.\\d+)?)D)?" +
            "(?:T(?:(\\d+(?:\\.\\d+)?)H)?(?:(\\d+(?:\\.\\d+)?)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?$"
    )

    /** An xs:duration ("PT1H2M3.5S") in milliseconds; a plain number is taken as seconds. */
    @JvmStatic
    fun parseXsDuration(value: String): Long {
        val m = XS_DURATION.find(value.trim())
            ?: return (value.trim().toDouble() * 1000).toLong()
        fun part(i: Int) = m.groupValues[i].ifEmpty { "0" }.toDouble()
        val seconds = part(2) * 31_556_908 + part(3) * 2_629_739 + part(4) * 86_400 +
            part(5) * 3_600 + part(6) * 60 + part(7)
        val ms = (seconds * 1000).toLong()
        return if (m.groupValues[1].isNotEmpty()) -ms else ms
    }

    @JvmStatic
    fun ceilDivide(numerator: Long, denominator: Long): Long = (numerator + denominator - 1) / denominator
}
