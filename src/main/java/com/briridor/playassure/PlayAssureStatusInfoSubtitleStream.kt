/*
 * Holds item and download counts for one subtitle stream language.
 */
package com.briridor.playassure

data class PlayAssureStatusInfoSubtitleStream(val itemCount: Int, val downloadCount: Int, val language: String)
