package network

import com.briridor.common.utility.Logger
import download.ContentLengthClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * This class handles HTTP networking.
 * @param maxRequests The maximum number of requests the client's dispatcher executes concurrently.
 * @param dispatcher The coroutine dispatcher used for reads.
 * @param interceptor Optionally specify an interceptor to be added to the HttpDownloader's client.  The same interceptor may be shared to multiple HttpDownloader instances.
 */
class HttpDownloader(maxRequests: Int, dispatcher: CoroutineDispatcher, interceptor: Interceptor?) : ContentLengthClient(maxRequests, dispatcher, interceptor) {

    /**
     * @param maxRequests Default is 5.
     * @param maxConcurrentReads The number of threads of the fixed thread pool that backs the default dispatcher.  Default is 5.
     * @param dispatcher When not specified, a dispatcher backed by a fixed pool of maxConcurrentReads threads is created; its threads end after a minute idle.
     * @param interceptor Default is none.
     */
    constructor(maxRequests: Int = 5, maxConcurrentReads: Int = 5, dispatcher: CoroutineDispatcher = ThreadPoolExecutor(maxConcurrentReads, maxConcurrentReads, 60L, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }.asCoroutineDispatcher(), interceptor: Interceptor? = null) : this(maxRequests, dispatcher, interceptor)

    companion object {
        /**
         * Helper method for post processing a head request response.
         *
         * @param response The response to return the content length from
         * @return The parsed content length, if it was missing from the response, a 0 (zero) is returned.
         */
        @JvmStatic
        fun parseContentLength(response: Response): Long {
            // Stays 0 for an unsuccessful response or a missing header. Both cases are only logged
            // and never thrown.
            var contentLength: Long = 0
            val reason = "HEAD request failed with HTTP error code "
            val invalidContentLength = "Expected size from Content-Length request was invalid. Response: "
            val missingContentLength = "Missing Content-Length property in Response: "
            try {
                if (response.isSuccessful) {
                    val headerSize = response.header("Content-Length")
                    if (headerSize != null) {
                        // A zero or negative value such as "-1" parses, is logged, and is still
                        // returned as -1. A non-numeric value such as "abc" throws
                        // NumberFormatException.
                        contentLength = java.lang.Long.parseLong(headerSize)
                        if (contentLength <= 0) {
                            Logger.Forest.e(invalidContentLength + response.headers + ",  URL: "+response.request.url)
                        }
                    } else {
                        Logger.Forest.e(missingContentLength + response.headers + ", URL: "+response.request.url)
                    }
                } else {
                    Logger.Forest.e(reason + response.code + ", URL: "+response.request.url)
                }
            } catch (e: NumberFormatException) {
                // Rethrowing as IOException lets a malformed header be handled like any other
                // network failure.
                throw IOException("Invalid Content-Length found. Response: " + response.headers + ",  URL: "+response.request.url, e)
            }

            return contentLength
        }
    }
}
