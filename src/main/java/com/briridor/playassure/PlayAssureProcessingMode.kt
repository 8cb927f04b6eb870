package com.briridor.playassure

/**
 * Defines the operation mode of [PlayAssureManager].
 */
enum class PlayAssureProcessingMode {
    /**
     * Declaration order sets ordinal values; reordering changes ordinal and compareTo results.
     */
    Basic,
    Monitor,
    Backstop
}
