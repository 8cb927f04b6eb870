/*
 * Reads a variant's bandwidth, codecs and resolution from its parsed header attributes, supplying
 * the values that BitrateStream's lazy bandwidth, codecs and resolution properties compute once.
 */
package app.manifest

import com.briridor.common.utility.Logger

open class AttributeBitrateStream(
    sourceUrl: String,
    bitrateManifest: String,
    attributes: Map<String, String>,
    basePathURL: String
) : BitrateStream(sourceUrl, bitrateManifest, attributes, basePathURL) {

    /**
     * Prefers "average-bandwidth" over "bandwidth". A value toLong rejects, such as "12.5", jumps
     * to the catch and yields 0 without trying the other key. Neither key present also yields 0.
     */
    override fun parseBandwidth(): Long {
        try {
            val averageBandwidth = headers["average-bandwidth"]
            if (averageBandwidth != null) {
                return averageBandwidth.toLong()
            }
            val value = headers["bandwidth"]
            if (value != null) {
                return value.toLong()
            }
            Logger.Forest.w("Video bitrate missing")
        } catch (e: NumberFormatException) {
            Logger.Forest.w("Video bitrate parse failed")
        }
        return 0L
    }

    /**
     * Sorting makes attribute order irrelevant: "mp4a.40.2, avc1.64001f" becomes
     * "avc1.64001f,mp4a.40.2".
     */
    override fun parseCodecs(): String {
        return headers["codecs"]
            ?.split(",")
            ?.map { it.trim() }
            ?.sorted()
            ?.joinToString(",")
            ?: "unknown"
    }

    final override fun parseResolution(): String {
        return headers["resolution"] ?: "unknown"
    }
}
