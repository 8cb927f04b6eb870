package app.manifest

import com.briridor.common.data.events.errorcategories.PlayAssureErrorCategory
import com.briridor.common.internal.exceptions.ParseException
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.utility.Logger
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.Request
import okio.BufferedSource

/**
 * Works out whether a fetched manifest is HLS or DASH and hands the open response body to the
 * matching parser method; every failure path marks the parser's parsing status as Failure.
 */
internal class ManifestFetchJob(private val parser: PlayAssureResolver) {
    suspend fun fetchManifest() {
        val item = parser.manifestStream
        // The manifest item is attached as the request tag, and the URL comes from the item's
        // sourceUrl.
        val newRequest: Request = Request.Builder().tag(item).url(item.sourceUrl).build()
        // Stays null if the request itself fails, so the finally block then has nothing to close.
        var source: BufferedSource? = null
        try {
            val limiter = parser.concurrencyLimiter
            // The request runs on the limiter's own dispatcher, and this function suspends until
            // the response comes back.
            val response = withContext(limiter.dispatcher) {
                limiter.execute(newRequest)
            }

            // read what we need to for either hls or mpd then pass the source onto the respective handler
            // peek so we don't affect the source and can pass it over to the next handler
            source = response.source
            // A peeked source buffers what it reads without consuming it, so the handler below
            // still receives the manifest from its first byte.
            val peeked = source.peek()
            var isHLS = false
            var isDash = false
            var done = false
            // Lines are scanned until one starts with either marker, and the first match decides
            // the type. For example, an XML declaration line followed by "<MPD ..." is read as
            // DASH on the second line. A line with leading spaces before a marker does not match.
            // At end of stream readUtf8Line returns null and the loop breaks with neither flag
            // set.
            while (!done) {
                peeked.readUtf8Line()?.apply {
                    when {
                        startsWith("#EXTM3U") -> {
                            isHLS = true
                            // will get this line so can stop here
                            done = true
                        }
                        startsWith("<MPD") -> {
                            isDash = true
                            done = true
                        }
                    }
                } ?: break
            }
            when {
                isHLS -> {
                    // Both the shared config and the item are flagged before parsing starts.
                    parser.config.isHls = true
                    item.isHls = true
                    parser.loadSegments(source, item)
                }
                isDash -> {
                    parser.config.isHls = false
                    item.isHls = false
                    parser.parseSegments(source, item)
                }
                else -> {
                    // No marker was found, so the failure is reported and the method returns
                    // without throwing.
                    parser.manifestParsingStatus.value = ParsingStatus.Failure
                    // The top stack frame of a fresh Throwable gives the location passed to
                    // reportError.
                    val where = Throwable().stackTrace[0]
                    parser.reportError(
                        where,
                        PlayAssureErrorCategory.PlayAssureErrorCode.MANIFEST_PARSING_FAILURE,
                        "Could not determine the manifest type - invalid manifest?"
                    )
                }
            }
        } catch (e: CancellationException) {
            // This catches coroutine cancellation as well and reports it as a parsing failure
            // instead of rethrowing it.
            parser.manifestParsingStatus.value = ParsingStatus.Failure
            val where = Throwable().stackTrace[0]
            parser.reportError(
                where,
                PlayAssureErrorCategory.PlayAssureErrorCode.MANIFEST_PARSING_FAILURE,
                "Cancelled"
            )
        } catch (e: ParseException) {
            parser.manifestParsingStatus.value = ParsingStatus.Failure
            val where = Throwable().stackTrace[0]
            parser.reportError(
                where,
                PlayAssureErrorCategory.PlayAssureErrorCode.MANIFEST_PARSING_FAILURE,
                e.message ?: "Parsing Failure"
            )
        } catch (e: IOException) {
            parser.manifestParsingStatus.value = ParsingStatus.Failure
            val where = Throwable().stackTrace[0]
            parser.reportError(
                where,
                PlayAssureErrorCategory.PlayAssureErrorCode.MANIFEST_PARSING_FAILURE,
                e.message ?: "Failed to read manifest contents"
            )
        } catch (e: IllegalStateException) {
            parser.manifestParsingStatus.value = ParsingStatus.Failure
            val where = Throwable().stackTrace[0]
            parser.reportError(
                where,
                PlayAssureErrorCategory.PlayAssureErrorCode.MANIFEST_PARSING_FAILURE,
                e.message ?: "Illegal State Exception"
            )
        } catch (e: Exception) {
            // Any other exception only sets the status and is logged; it is not reported but
            // rethrown after the finally block closes the source.
            parser.manifestParsingStatus.value = ParsingStatus.Failure
            Logger.e("Unhandled exception : ${e.message}")
            throw e
        } finally {
            // runtime failures while closing propagate, checked ones are ignored
            try {
                source?.close()
            } catch (rethrown: RuntimeException) {
                throw rethrown
            } catch (ignored: Exception) {
            }
        }
    }
}
