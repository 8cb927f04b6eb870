package download

import com.briridor.common.utility.Logger
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * A simple client to fetch content size headers.
 */
open class ContentLengthClient constructor(maxRequests: Int = 5, val dispatcher: CoroutineDispatcher, interceptor:Interceptor? = null) {


    /**
     * Builds its own fixed pool of maxConcurrentReads threads to serve as the coroutine dispatcher
     * for execute. Its threads end after a minute idle, so a discarded client leaves none behind.
     */
    constructor(maxRequests: Int = 5, maxConcurrentReads: Int = 5, interceptor:Interceptor? = null) : this(maxRequests, ThreadPoolExecutor(maxConcurrentReads, maxConcurrentReads, 60L, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }.asCoroutineDispatcher(), interceptor)

    val client = OkHttpClient.Builder().apply {
        if (interceptor != null)
            addInterceptor(interceptor)
    }.build().apply {
        // Inside apply, this dispatcher is OkHttp's own, not the coroutine one, and maxRequests
        // caps its concurrent asynchronous calls.
        dispatcher.maxRequests = maxRequests
    }

    suspend fun execute(request: Request) = withContext(dispatcher) {
        // FetchResponseLambda is built here and invoked on the coroutine dispatcher.
        FetchResponseLambda(this@ContentLengthClient, request)()
    }

    /**
     * Returns 0 for an HTTP error or a missing header; a zero or negative length is logged but
     * still returned. A non-numeric header becomes an IOException.
     */
    fun fetchContentLength(response: Response): Long {
        var size = 0L
        try {
            if (response.isSuccessful) {
                response.header("Content-Length")?.let {
                    size = it.toLong()
                    if (size <= 0) Logger.e("Expected size from Content-Length request was invalid. Response: ${response.headers}" + ",  URL: ${response.request.url}")
                } ?: Logger.e("Missing Content-Length property in Response: ${response.headers}, URL: ${response.request.url}")
            } else {
                Logger.e("HEAD request failed with HTTP error code ${response.code}, URL: ${response.request.url}")
            }
        } catch (e: NumberFormatException) {
            throw IOException("Invalid Content-Length found. Response: ${response.headers},  URL: ${response.request.url}", e)
        }

        return size
    }
}
