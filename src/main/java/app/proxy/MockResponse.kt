/*
 * Holds a configurable HTTP response: status line, headers, an optional streamed body with its
 * handler, and delay, throttle and socket settings. Setters return the same instance so calls can
 * be chained, and a new instance starts as 200 with Content-Length 0. A body attached by
 * setStreamedBody is handed to its handler later by pushBody, which does nothing unless both are
 * set.
 */
package app.proxy

import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.internal.http2.Settings
import okio.BufferedSource

class MockResponse : Cloneable {
    /** The HTTP status line, like "HTTP/1.1 200 OK".  */
    var statusLine: String = ""
    /** The HTTP headers, such as "Content-Type: text/html".  */
    var headers : Headers.Builder = Headers.Builder()
    private var statusCode = -1

    /** The response body. null if no response body is specified.  */
    var body: BufferedSource? = null
    var contentLength: Long = -1

    /** Receives [body] when it is pushed.  */
    var bodyCallback : SourceHandler? = null

    private var timestamp: Long = 0

    var socketPolicy : SocketBehavior = SocketBehavior.KEEP_OPEN

    var throttlePeriod : Long = 1
    var throttlePeriodUnit : TimeUnit = TimeUnit.SECONDS

    /** Response delay, in [delayUnit].  */
    private var delay: Long = 0
    /** The time unit of [delay].  */
    private var delayUnit: TimeUnit = TimeUnit.MILLISECONDS

    var throttleBytesPerPeriod = java.lang.Long.MAX_VALUE

    var throttleUnit = TimeUnit.MILLISECONDS

    var http2Settings : Settings = Settings()

    init {
        setStatusCode(200)
        setHeader("Content-Length", 0)
    }

    /**
     * Only the status class picks the reason phrase: 404 / 100 = 4 gives "HTTP/1.1 404 Client
     * Error", and codes outside 100 to 599 get "Mock Response".
     */
    fun setStatusCode(statusCode: Int): MockResponse {
        val reason = when (statusCode / 100) {
            1 -> "Informational"
            2 -> "OK"
            3 -> "Redirection"
            4 -> "Client Error"
            5 -> "Server Error"
            else -> "Mock Response"
        }

        this.statusLine = "HTTP/1.1 $statusCode $reason" // HTTP/1.1 200 OK
        return this
    }

    fun addHeader(name: String, value: Any) : MockResponse {
        headers.add(name, value.toString())
        return this
    }

    /**
     * Removing every value first leaves exactly one value for the name, while addHeader keeps the
     * earlier ones.
     */
    fun setHeader(name: String, value: Any) : MockResponse {
        headers.removeAll(name)
        return addHeader(name, value)
    }

    suspend fun setStreamedBody(source: BufferedSource, contentLength: Long, callback: SourceHandler) {
        this.body = source
        this.contentLength = contentLength
        this.bodyCallback = callback
        headers.removeAll("Content-Length")
        addHeader("Content-Length", contentLength)
    }

    /**
     * TimeUnit.convert truncates, so a delay of 1500 microseconds gives 1 millisecond.
     */
    fun getDelay(): Long {
        return TimeUnit.MILLISECONDS.convert(delay, this.delayUnit)
    }

    fun getThrottle(): Long {
        return TimeUnit.MILLISECONDS.convert(throttlePeriod, this.throttlePeriodUnit)
    }

    fun pushBody() {
        body?.let { s ->
            bodyCallback?.let { c ->
                c.handle(s)
            }
        }
    }

    override fun toString(): String {
        return statusLine
    }

    /**
     * The copy is shallow, but headers are rebuilt into a new builder so header edits on the clone
     * do not reach the original; body and handler stay shared.
     */
    public override fun clone(): Any {
        val result = super.clone() as MockResponse
        result.headers = headers.build().newBuilder()
        return result
    }
}
