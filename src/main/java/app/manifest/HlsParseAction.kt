/*
 * Parses an HLS playlist from a buffered source while a concurrent collector registers each
 * progress item with the resolver as the parser emits it. On a failed result it sets the status to
 * Failure, reports a parsing error and stops. On success it sets Success and notifies the client
 * observer. It then waits for the collector, removes duplicate playlists for a bitrate and runs
 * sub-manifest processing on the resolver's dispatcher.
 */
package app.manifest

import com.briridor.common.data.events.errorcategories.PlayAssureErrorCategory
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.utility.Logger
import hls.parser.PlaylistParser
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.BufferedSource

internal class HlsParseAction(private val source: BufferedSource,
                     private val manifest: CachedManifest,
                     private val handler: PlayAssureResolver
                     ){
    suspend operator fun CoroutineScope.invoke() {
        // An IOException from parsing or sub-manifest processing is reported with the current
        // sub-manifest error instead of propagating.
        try {
            val parser = PlaylistParser(source,manifest)
            // Collection starts before parsing so items are registered as they are emitted. A
            // CachedManifest item cancels this collecting coroutine, and that lets job.join()
            // return.
            val job = launch(start = CoroutineStart.UNDISPATCHED){  parser.itemFlowView.collect{ item ->
                when(item){
                    is ProgressStreamItem  -> handler.registerStreamItem(item)
                    is CachedManifest -> cancel()
                    else -> Logger.e("error with stream item ${item.label}")
                }
            } }
            val deferredResult = async { parser.parse() }
            val result = deferredResult.await()
            // A failed result returns before the join, so normalization and sub-manifest
            // processing never run for it.
            if(!result.success){
                handler.manifestParsingStatus.value = ParsingStatus.Failure
                // Throwable().stackTrace[0] is the frame where the Throwable is created, so the
                // error is tagged with this method's location.
                handler.reportError(Throwable().stackTrace[0], PlayAssureErrorCategory.PlayAssureErrorCode.MANIFEST_PARSING_FAILURE,result.errorMessage)
                return
            } else {
                handler.manifestParsingStatus.value = ParsingStatus.Success
            }
            // The observer is client code, so any Exception it throws is only logged and parsing
            // still goes on to the join.
            try {
                handler.config.playAssureObserver.reportParsingSuccess()
            } catch (e: Exception) {
                Logger.w("Exception caught from client code on report parsing success: ${e.message}")
            }
            job.join()
            // This runs after the join, so every item registered before the CachedManifest ended
            // collection is already present.
            handler.config.normalizeDuplicateHLSPlaylistsForBitrate()
            withContext(handler.dispatcher){ with(SubManifestProcessor(handler)) { process() } }
        } catch (e: IOException) {
            handler.reportError(Throwable().stackTrace[0], PlayAssureErrorCategory.PlayAssureErrorCode.SUB_MANIFEST_PARSING_FAILURE,handler.subManifestError.value)
        }
    }
}
