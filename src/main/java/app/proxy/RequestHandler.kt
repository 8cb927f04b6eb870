package app.proxy

import java.util.concurrent.LinkedBlockingQueue
import app.proxy.MockResponse as HttpResponse

/**
 * This class is used to coordinate responses to incoming requests.
 */
internal open class RequestHandler {

    companion object {
        /**
         * respond() checks this by identity, so this single instance must be queued.
         */
        val shutdownResponse = HttpResponse().apply {
            statusLine = "HTTP/1.1 503 shutting down"
        }
    }

    /**
     * Queue of responses to indicate how requests will be handled.
     */
    val responseQueue = LinkedBlockingQueue<HttpResponse>()

    /**
     * Attempt to construct an [HttpResponse] for an [HttpRequest].
     * Blocks until a response is available in the [responseQueue]; the shutdown
     * response is put back so that later requests receive it as well.
     * @param request the incoming [HttpRequest].
     */
    open fun respond(request: HttpRequest): HttpResponse {
        // Favicon requests get an immediate 404 without consuming a queued response.
        if (request.requestLine == "GET /favicon.ico HTTP/1.1") {
            return HttpResponse().setStatusCode(404)
        }
        val response = responseQueue.take()
        if (response === shutdownResponse) {
            // Putting it back means every later request also gets the shutdown response.
            responseQueue.add(shutdownResponse)
        }
        return response
    }

    /**
     * Returns the [HttpResponse] at the head of the [responseQueue] without removing it,
     * or a new keep-open response if the queue is empty.
     *
     * For internal use only.
     */
    internal fun peekResponse(): HttpResponse {
        // peek leaves the queue unchanged; the fallback response is not queued.
        return responseQueue.peek() ?: HttpResponse().let {
            it.socketPolicy = SocketBehavior.KEEP_OPEN
            it
        }
    }
}
