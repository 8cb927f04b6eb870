package com.briridor.playassure

/**
 * One video stream of a status report: its segment count, size, bandwidth, codecs and resolution,
 * whether it is the preferred stream and whether it is flagged.
 */
data class PlayAssureStatusInfoVideoStream(
    val itemCount: Int,
    val width: Int,
    val height: Int,
    val bandwidth: Long,
    val codecs: String,
    val resolution: String,
    val preferred: Boolean,
    val flagged: Boolean
)
