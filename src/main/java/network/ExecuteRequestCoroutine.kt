package network

import android.net.TrafficStats
import com.briridor.playassure.PlayAssureManager
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

internal class ExecuteRequestCoroutine(
        val owner: HttpDownloader,
        val request: Request) {
    suspend fun execute(): DownloadResponse {
        TrafficStats.setThreadStatsTag(PlayAssureManager.PLAYASSURE_TRAFFIC_STATS_TAG) // tag this thread's network traffic

        val call = owner.client.newCall(request)
        // The call is enqueued and the coroutine suspends until MirrorSource resumes it;
        // cancelling the coroutine hands the call to CallCanceller.
        val response = suspendCancellableCoroutine<Response> { continuation ->
            continuation.invokeOnCancellation(CallCanceller(call))
            call.enqueue(MirrorSource(continuation))
        }
        if (!response.isSuccessful) {
            // 404 raises IOException and other non-success codes raise IllegalStateException, so
            // callers can tell them apart. The response is closed first, as no caller gets it.
            response.close()
            if (response.code() == 404) throw IOException("Unexpected HTTP response code: ${response.code()} requesting ${request.url()}")
            throw IllegalStateException("Unexpected HTTP response code: ${response.code()} requesting ${request.url()}")
        }

        val body = response.body() ?: throw IllegalArgumentException("Body is null")

        val source = body.source()
        var fileLength = -1L
        try {
            // A length that cannot be parsed is treated as unknown, -1.
            fileLength = HttpDownloader.parseContentLength(response)
        }catch (io: IOException) {
            // length unknown
            fileLength = -1
        }
        return DownloadResponse(response, source, fileLength)
    }

}
