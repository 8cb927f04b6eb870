/*
 * Holds item and download counts for one audio stream language.
 */
package com.briridor.playassure

data class PlayAssureStatusInfoAudioStream(val itemCount: Int, val downloadCount: Int, val language: String)
