/*
 * Serves one accepted client socket as a non-cancelable OkHttp task: the controller's inner
 * SocketHandler handles the socket, and any exception is swallowed so the task ends quietly.
 */
package app.proxy;

import java.io.IOException;
import java.net.Socket;

import okhttp3.internal.concurrent.Task;

public final class ConnectionTask extends Task {
    public final ProxyController server;
    public final Socket socket;

    public ConnectionTask(String taskName, ProxyController server, Socket socket) {
        super(taskName, false);
        this.server = server;
        this.socket = socket;
    }
    @Override
    public final long runOnce () {
        try {
            server.new SocketHandler(socket).serve();
        } catch (IOException e) {
            // ignore
        } catch (Exception e) {
        }
        // Returning -1 tells the task runner not to reschedule, so each connection is served once.
        return -1;
    }
}
