package com.briridor.playassure

/**
 * How a preferred bitrate is selected when multiple options are available for a track.
 */
enum class PlayAssurePreferredBitrateSelectionMethod {
    /** The lowest available bitrate */
    Lowest,
    /** The median bitrate */
    Median,
    /** The highest available bitrate */
    Highest,
    /** A target bitrate */
    Target
}
