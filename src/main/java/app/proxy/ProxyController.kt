package app.proxy

import com.briridor.playassure.PlayAssureManager
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.internal.closeQuietly
import okhttp3.internal.concurrent.TaskRunner
import okhttp3.internal.threadFactory
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.buffer
import okio.sink
import okio.source

/**
 * The local HTTP/1.1 server the player talks to. Each
 * request is answered by [streamSource]; connections are kept open between requests. Accepting,
 * serving and closing run on okhttp's [TaskRunner].
 */
internal class ProxyController(@JvmField val session: PlayAssureManager) {

    /** Set when the acceptor stops ([stopAcceptor]); the idle check ends then. */
    @JvmField @Volatile var stopped = false

    /** Time of the last player request in ms, -1 before the first one. */
    @JvmField @Volatile var lastRequestTime: Long = -1

    /** Set by the idle check when it restarted items with failed downloads; a player request clears it. */
    @JvmField @Volatile var restartPending = false

    @JvmField @Volatile var completionNoted = false

    @Volatile var started = false
        private set

    var port = -1
        private set

    var inetSocketAddress: InetSocketAddress? = null
        private set

    @Volatile var streamSource: RequestHandler = RequestHandler()

    var serverSocket: ServerSocket? = null
        private set

    val openClientSockets: MutableCollection<Socket> = ConcurrentHashMap.newKeySet()

    /** The [SocketHandler]s serving a connection. */
    val httpConnections: MutableCollection<Closeable> = ConcurrentHashMap.newKeySet()

    private val taskRunnerBackend = TaskRunner.RealBackend(threadFactory("ProxyController TaskRunner", true))
    private val taskRunner = TaskRunner(taskRunnerBackend)
    /** Runs the idle check chain: [IdleCheckTask], [RestartTask] and [NetworkCheckTask]. */
    @JvmField val idleTimer = Timer("ProxyController idle check", true)

    /**
     * Binds a free port on [host] and starts accepting connections, one [ConnectionTask] per
     * socket; the idle check starts with it.
     */
    @Synchronized
    @Throws(IOException::class)
    fun start(host: InetAddress) {
        if (started) return
        val socket = ServerSocket()
        socket.bind(InetSocketAddress(host, 0))
        serverSocket = socket
        port = socket.localPort
        inetSocketAddress = InetSocketAddress(host, port)
        started = true
        taskRunner.newQueue().execute("ProxyController $port", 0L, false) {
            acceptConnections(socket)
        }
        scheduleNextCheck(this)
    }

    private fun acceptConnections(socket: ServerSocket) {
        while (!stopped) {
            val client = try {
                socket.accept()
            } catch (e: SocketException) {
                // The server socket was closed.
                return
            }
            openClientSockets.add(client)
            taskRunner.newQueue().schedule(ConnectionTask("ProxyController ${client.remoteSocketAddress}", this, client), 0L)
        }
    }

    /**
     * Runs [ServerCloseTask] and waits for it and every connection to end.
     * @throws IOException when they have not ended within 5 seconds.
     */
    @Synchronized
    @Throws(IOException::class)
    fun close() {
        if (!started) return
        taskRunner.newQueue().schedule(ServerCloseTask("ProxyController close", this), 0L)
        for (queue in taskRunner.activeQueues()) {
            if (!queue.idleLatch().await(5, TimeUnit.SECONDS)) {
                throw IOException("Gave up waiting for queue to shut down")
            }
        }
        taskRunnerBackend.shutdown()
    }

    /**
     * Serves the requests of one connection.
     */
    inner class SocketHandler(private val socket: Socket) : Closeable {

        @Throws(IOException::class)
        fun serve() {
            httpConnections.add(this)
            try {
                val source = socket.source().buffer()
                val sink = socket.sink().buffer()
                while (!stopped && processOneRequest(source, sink)) {
                }
            } finally {
                close()
                httpConnections.remove(this)
                openClientSockets.remove(socket)
            }
        }

        /**
         * Reads one request, writes the response of [streamSource] and pushes its body.
         * @return whether the connection stays open for another request.
         */
        private fun processOneRequest(source: BufferedSource, sink: BufferedSink): Boolean {
            val requestLine = source.readUtf8Line()
            if (requestLine.isNullOrEmpty()) return false
            val headers = Headers.Builder()
            while (true) {
                val line = source.readUtf8LineStrict()
                if (line.isEmpty()) break
                headers.add(line)
            }
            val requestHeaders = headers.build()
            requestHeaders["Content-Length"]?.toLongOrNull()?.let { source.skip(it) }
            lastRequestTime = System.currentTimeMillis()
            restartPending = false

            val response = streamSource.respond(HttpRequest(requestLine))
            sink.writeUtf8(response.statusLine).writeUtf8("\r\n")
            val responseHeaders = response.headers.build()
            for (i in 0 until responseHeaders.size) {
                sink.writeUtf8(responseHeaders.name(i)).writeUtf8(": ").writeUtf8(responseHeaders.value(i)).writeUtf8("\r\n")
            }
            sink.writeUtf8("\r\n")
            sink.flush()
            var complete = true
            try {
                response.body?.let { complete = writeBody(response, it, sink) }
            } finally {
                // The body's handler closes the source and saves a mirrored segment, also when the
                // player went away mid-body.
                response.pushBody()
            }
            return complete && response.socketPolicy == SocketBehavior.KEEP_OPEN &&
                !"close".equals(requestHeaders["Connection"], ignoreCase = true)
        }

        /**
         * Writes the body in [MockResponse.throttleBytesPerPeriod] chunks with a
         * [MockResponse.throttlePeriod] pause after each one.
         * @return false when the body has no known length (-1: it is written to its end and the
         * connection closes to mark the end) or ended short of it.
         */
        private fun writeBody(response: MockResponse, body: BufferedSource, sink: BufferedSink): Boolean {
            var remaining = response.contentLength
            val buffer = Buffer()
            while (true) {
                var sent = 0L
                while (sent < response.throttleBytesPerPeriod) {
                    if (remaining == 0L) return true
                    var toRead = minOf(8192L, response.throttleBytesPerPeriod - sent)
                    if (remaining > 0) toRead = minOf(toRead, remaining)
                    val read = body.read(buffer, toRead)
                    if (read == -1L) return false
                    sink.write(buffer, read)
                    sink.flush()
                    sent += read
                    if (remaining > 0) remaining -= read
                }
                if (remaining == 0L) return true
                response.throttlePeriodUnit.sleep(response.throttlePeriod)
            }
        }

        override fun close() {
            socket.closeQuietly()
        }
    }

    companion object {
        /** Pause between idle checks, as the restart and network waits of the chain. */
        @JvmField val IDLE_CHECK_INTERVAL_MS = TimeUnit.SECONDS.toMillis(2)

        @JvmStatic
        fun scheduleNextCheck(controller: ProxyController) {
            controller.idleTimer.schedule(IdleCheckTask(controller), IDLE_CHECK_INTERVAL_MS)
        }
    }
}

/**
 * Ends the accept loop of [server]: it is marked stopped and its server socket closed.
 */
internal fun stopAcceptor(server: ProxyController) {
    server.stopped = true
    server.serverSocket?.close()
}
