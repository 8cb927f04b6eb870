/*
 * Fetches the main manifest with the retry config and sniffs its lines through a peek buffer to
 * choose between HLS and DASH. It records that choice on config and mainItem, then hands the
 * source to the matching parser. Every caught failure type sets manifestStatus to Failure and is
 * reported through the observer. Other exceptions are logged and rethrown, and the source is
 * closed on all paths.
 */
package manifest

import com.briridor.common.internal.exceptions.ParseException
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.utility.Logger
import com.briridor.playassure.PlayAssureError
import download.ContentLengthClient
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.Request
import okio.BufferedSource

/**
 * Main manifest fetcher and parser. Will connect and fetch the contents of the manifest and
 * assign the appropriate parser based on the manifest type.
 * @suppress
 */
internal suspend fun ManifestResolver.loadManifest() {
    var source: BufferedSource? = null

    // load the manifest contents
    val request = Request.Builder()
        .tag(mainItem)
        .url(mainItem.sourceUrl)
        .build()
    try {
        val response = ContentLengthClient.execute(retryConfig, request)
        source = response.source
        // Reading from the peek leaves the response source at its start, so the parser still sees
        // the header line.
        val peek = response.source.peek()
        var line: String? = null
        var typeDetermined = false
        var dash = false
        // Scans until a line starts with #EXTM3U (HLS) or <MPD (DASH), so a header after leading
        // lines is still found; the loop ends at end of input.
        while (!typeDetermined && peek.readUtf8Line().also { line = it } != null) {
            if (line?.startsWith("#EXTM3U") == true) {
                typeDetermined = true
            } else
                if (line?.startsWith("<MPD") == true) {
                    dash = true
                    typeDetermined = true
                }
        }

        // End of input without either marker sets Failure and reports without throwing.
        if (!typeDetermined) {
            manifestStatus.value = ParsingStatus.Failure
            config.playAssureObserver.reportParsingFail(
                PlayAssureError.ManifestParsingFailureError,
                "Could not determine the manifest type - invalid manifest?"
            )
            return
        }

        if (dash) {
            config.hls = false
            mainItem.isHls = false
            parseDashManifest(source, mainItem)
        } else {
            config.hls = true
            mainItem.isHls = true
            parseHlsManifest(source, mainItem)
        }
    } catch (e : CancellationException) {
        manifestStatus.value = ParsingStatus.Failure
        try {
            config.playAssureObserver.reportParsingFail(
                PlayAssureError.ManifestParsingFailureError,
                "Cancelled"
            )
        } catch (ex: Exception) {
            Logger.w("Exception caught from client code in report parsing fail: ${ex.message}")
        }
    } catch (ex: ParseException) {
        manifestStatus.value = ParsingStatus.Failure
        config.playAssureObserver.reportParsingFail(
            PlayAssureError.ManifestParsingFailureError,
            ex.message ?: "Parsing Failure"
        )
        Logger.e(ex, "parsing error")
    } catch (ex: IOException) {
        manifestStatus.value = ParsingStatus.Failure
        try {
            config.playAssureObserver.reportParsingFail(
                PlayAssureError.ManifestParsingFailureError,
                ex.message ?: "Failed to read manifest contents"
            )
        } catch (e: Exception) {
            Logger.w("Exception caught from client code in report parsing fail: ${e.message}")
        }
    } catch (ex: IllegalStateException) {
        manifestStatus.value = ParsingStatus.Failure
        config.playAssureObserver.reportParsingFail(
            PlayAssureError.ManifestParsingFailureError,
            ex.message ?: "Illegal State Exception"
        )
        Logger.e(ex, "parsing error")
    } catch (ex: Exception) {
        Logger.e("Unhandled exception : ${ex.message}")
        throw ex
    } finally {
        // close quietly, only runtime failures are passed on
        try {
            source?.close()
        } catch (rethrown: RuntimeException) {
            throw rethrown
        } catch (ignored: Exception) {
        }
    }
}
