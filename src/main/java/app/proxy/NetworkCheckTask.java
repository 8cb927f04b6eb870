/*
 * Timer callback that schedules an IdleCheckTask on the controller's idle timer after
 * IDLE_CHECK_INTERVAL_MS, unless the session reports the network unacceptable.
 */
package app.proxy;

import java.util.TimerTask;

public final class NetworkCheckTask extends TimerTask {
    public final ProxyController server;

    public NetworkCheckTask(ProxyController server) {
        this.server = server;
    }

    @Override
    public final void run() {
        if (!server.session.getNetworkUnacceptable()) {
            server.idleTimer.schedule(new IdleCheckTask(server), ProxyController.IDLE_CHECK_INTERVAL_MS);
        }
    }
}
