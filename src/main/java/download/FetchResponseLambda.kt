package download

import android.net.TrafficStats
import com.briridor.playassure.PlayAssureManager
import java.io.IOException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request
import okhttp3.Response

class FetchResponseLambda(val owner: ContentLengthClient, val request: Request) {

    suspend operator fun invoke(): DownloadResponse {
        TrafficStats.setThreadStatsTag(PlayAssureManager.PLAYASSURE_TRAFFIC_STATS_TAG)
        val call = owner.client.newCall(request)
        // The coroutine suspends until the enqueued call reports back. Cancelling the coroutine
        // cancels the HTTP call.
        val response = suspendCancellableCoroutine<Response> { cont ->
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(ResumeOnResponse(cont))
        }
        // A 404 raises IOException and every other non-success code raises IllegalStateException,
        // so callers can tell them apart. The response is closed first, as no caller gets it.
        if (!response.isSuccessful) {
            response.close()
            if(response.code == 404) {
                // 404 is reported as an IO exception
                throw IOException("Unexpected HTTP response code: ${response.code} requesting ${request.url}")
            }
            // any other error code is treated as an illegal state
            throw IllegalStateException("Unexpected HTTP response code: ${response.code} requesting ${request.url}")
        }
        val body = response.body
        require(body != null) { "Body is null" }
        val bodySource = body.source()
        // An IOException while reading the length is reported as -1, the same as unknown. Other
        // exceptions propagate.
        val contentLength = try {
            owner.fetchContentLength(response)
        } catch (e: IOException) {
            -1L
        }
        // The response is not closed here. The caller owns the open body source.
        return DownloadResponse(response, bodySource, contentLength)
    }
}
