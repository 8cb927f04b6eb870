package app.manifest

import app.dash.DashManifestParser
import com.briridor.common.data.events.errorcategories.PlayAssureErrorCategory
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.BufferedSource

/**
 * Parses a DASH manifest from [source], registering stream items as they are emitted,
 * then normalizes duplicate playlists and processes the sub manifests.
 */
internal class DashParseAction(
    private val source: BufferedSource,
    private val manifest: CachedManifest,
    private val handler: PlayAssureResolver
){
    suspend operator fun CoroutineScope.invoke() {
        val parser = DashManifestParser(source,manifest)
        // Collection starts before parsing so items reach registerStreamItem as they are emitted.
        // A CachedManifest item cancels this collecting coroutine, and that is what lets
        // job.join() return.
        val job = launch(start = CoroutineStart.UNDISPATCHED){ parser.sharedItemFlow.collect { item ->
            when(item){
                is ProgressStreamItem -> {
                    handler.registerStreamItem(item)
                }
                is CachedManifest -> cancel()
                else -> Logger.e("error with stream item ${item.label}")
            }
        } }
        val deferredResult = async { parser.parseManifest() }
        val result = deferredResult.await()
        if(!result.success){
            handler.manifestParsingStatus.value = ParsingStatus.Failure
            // The first stack frame records this method as the error location.
            handler.reportError(Throwable().stackTrace[0], PlayAssureErrorCategory.PlayAssureErrorCode.MANIFEST_PARSING_FAILURE,result.errorMessage)
            return
        } else {
            handler.manifestParsingStatus.value = ParsingStatus.Success
        }
        handler.config.mpdDuration = parser.mediaPresentationDuration
        // The observer is client code. Its exceptions are logged so they cannot stop sub-manifest
        // processing.
        try {
            handler.config.playAssureObserver.reportParsingSuccess()
        } catch (e: Exception) {
            Logger.w("Exception caught from client code on report parsing success: ${e.message}")
        }
        // Waits until every emitted item is registered, then normalizes duplicates.
        job.join()
        handler.config.normalizeDuplicateDASHPlaylistsForBitrate()
        withContext(handler.dispatcher){ with(SubManifestProcessor(handler)) { process() } }
    }
}
