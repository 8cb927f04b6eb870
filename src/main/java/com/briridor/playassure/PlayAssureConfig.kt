/*
 * Declares the read-only settings a session reads: the observer for its reports, processing mode,
 * target bitrate, look-ahead, backup levels, activity thresholds, headroom and the required cache
 * rate.
 */
package com.briridor.playassure

/**
 * Settings of a PlayAssure session. PlayAssureManager requires a [PlayAssureConfigImpl].
 */
interface PlayAssureConfig {
    /**
     * Receives every status report of the session.
     */
    val playAssureObserver: PlayAssureStatus
    val processingMode: PlayAssureProcessingMode
    val mode: String
    val targetBitrate: Long
    val lookAheadSegmentCount: Int
    val minimumStartingIndex: Int
    val lookAheadMaximumVideoSegmentDownloadCount: Int
    val lookAheadBackupVideoLevel: Int
    val playerBackupVideoLevel: Int
    val minimumActiveRequestThreshold: Int
    val minimumWebServerIdleThreshold: Int
    val headroom: Int
    val lookAheadBehindPlayer: Boolean
    val cacheHigherPlayerRequests: Boolean
    val requiredCacheMbps: Double
}
