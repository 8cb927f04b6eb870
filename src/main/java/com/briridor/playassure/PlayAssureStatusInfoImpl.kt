package com.briridor.playassure

/**
 * The streams handed to the observer with a bitrate change or progress report.
 */
class PlayAssureStatusInfoImpl(val config: PlayAssureConfigImpl) {
    val iVideoStreams: MutableList<PlayAssureStatusInfoVideoStream> = mutableListOf()
    val iAudioStreams: MutableList<PlayAssureStatusInfoAudioStream> = mutableListOf()
    val iSubTitles: MutableList<PlayAssureStatusInfoSubtitleStream> = mutableListOf()
}
