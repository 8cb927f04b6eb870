package app.proxy

import app.manifest.StreamSegment
import com.briridor.playassure.PlayAssureManager
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

/**
 * Answers each request of the player through the [manager]: the stream item for the request URL
 * (from disk, mirrored or passed through), or 404 when there is none or the URL is not valid.
 * @param sourceUrl the source manifest URL of the session.
 * @param baseUrl the base URL of the server, like "http://localhost:<port>".
 */
internal class ProxyStreamSource(val sourceUrl: String, val baseUrl: String, private val manager: PlayAssureManager) : RequestHandler() {

    /** Runs the body handlers (closing sources, saving mirrored segments). */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Made when the first segment is served: in Backstop mode it needs the parsed streams. */
    private val throttler by lazy { BandwidthThrottler(manager.internalConfig) }

    @OptIn(ExperimentalTime::class)
    override fun respond(request: HttpRequest): MockResponse {
        val startTime = System.nanoTime()
        val url = request.path ?: return MockResponse().setStatusCode(404)
        return runBlocking {
            val item = try {
                manager.findStreamItem(url)
            } catch (e: IllegalArgumentException) {
                null
            }
            if (item == null) {
                return@runBlocking MockResponse().setStatusCode(404)
            }
            val response = MockResponse()
            response.setStreamedBody(item.openSource(), item.getSize(), MirrorSourceHandler(manager, item, scope))
            if (item is StreamSegment) {
                manager.setLastStreamType(item)
                synchronized(throttler) {
                    throttler.handleSegmentResponse(response, item, (System.nanoTime() - startTime).toDouble())
                }
            }
            response
        }
    }
}
