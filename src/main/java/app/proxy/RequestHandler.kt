package app.proxy

import java.util.concurrent.LinkedBlockingQueue

/**
 * This class is used to coordinate responses to incoming requests.
 */
internal open class RequestHandler {

    companion object {
        /**
         * respond() checks this by identity, so this single instance must be queued.
         */
        val shutdownResponse = MockResponse().apply {
            statusLine = "HTTP/1.1 503 shutting down"
        }
    }

    /**
     * Queue of responses to indicate how requests will be handled.
     */
    val responseQueue = LinkedBlockingQueue<MockResponse>()

    /**
     * Attempt to construct a [MockResponse] for an [HttpRequest].
     * Blocks until a response is available in the [responseQueue]; the shutdown
     * response is put back so that later requests receive it as well.
     * @param request the incoming [HttpRequest].
     */
    open fun respond(request: HttpRequest): MockResponse {
        // Favicon requests get an immediate 404 without consuming a queued response.
        if (request.requestLine == "GET /favicon.ico HTTP/1.1") {
            return MockResponse().setStatusCode(404)
        }
        val response = responseQueue.take()
        if (response === shutdownResponse) {
            // Putting it back means every later request also gets the shutdown response.
            responseQueue.add(shutdownResponse)
        }
        return response
    }

    /**
     * Returns the [MockResponse] at the head of the [responseQueue] without removing it,
     * or a new keep-open response if the queue is empty.
     *
     * For internal use only.
     */
    internal fun peekResponse(): MockResponse {
        // peek leaves the queue unchanged; the fallback response is not queued.
        return responseQueue.peek() ?: MockResponse().let {
            it.socketPolicy = SocketBehavior.KEEP_OPEN
            it
        }
    }
}
