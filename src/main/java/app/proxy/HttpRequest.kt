package app.proxy

/**
 * A request read by the [ProxyController], handed to [RequestHandler.respond].
 * @param requestLine the request line, like "GET /virtualasset.m3u8?sa=1&mid=… HTTP/1.1".
 */
internal class HttpRequest(val requestLine: String) {

    /**
     * The request target of the [requestLine] (path and query), which the resolver decodes, or
     * null when the line has none.
     */
    val path: String?
        get() = requestLine.split(' ').getOrNull(1)
}
