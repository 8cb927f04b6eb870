/*
 * Shuts down the proxy controller in a fixed order. It stops the acceptor, ignoring any error, and
 * closes the server socket. It then closes and removes every client socket and HTTP connection.
 * Last, it queues the shutdown response. Returning -1 keeps the task from being rescheduled.
 */
package app.proxy

import okhttp3.internal.closeQuietly
import okhttp3.internal.concurrent.Task

/**
 * A [Task] that shuts down the [server].
 */
internal class ServerCloseTask(name: String, private val server: ProxyController)
    : Task(name, false) {

    /**
     * Shuts down the server and closes any open sockets and connections.
     */
    override fun runOnce(): Long {
        try {
            stopAcceptor(server)
        } catch (e: Throwable) {
        }
        server.serverSocket?.let {
            it.closeQuietly()
        }
        val socketIterator = server.openClientSockets.iterator()
        while (socketIterator.hasNext()) {
            val socket = socketIterator.next()
            socket.closeQuietly()
            socketIterator.remove()
        }
        val connections = server.httpConnections.iterator()
        while (connections.hasNext()) {
            val connection = connections.next()
            connection.closeQuietly()
            connections.remove()
        }
        // This wakes any respond call blocked on take; respond puts the response back, so later
        // calls also get 503.
        server.streamSource.responseQueue.add(RequestHandler.shutdownResponse)
        return -1L
    }
}
