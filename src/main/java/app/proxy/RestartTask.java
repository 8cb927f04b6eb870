package app.proxy;

import java.util.TimerTask;

/**
 * Restart task (re-schedule idle check)
 */
public final
class RestartTask extends TimerTask {

    /**
     * Containing controller.
     */
    public final ProxyController controller;

    /**
     * Create restart task from the given controller
     */
    public RestartTask(ProxyController controller) {
        super();

        this.controller = controller;
    }

    /**
     * Reschedule the idle checker
     */
    @Override
    public final void run() {
        // Only reschedules; restartPending stays as set, so the next idle check waits again if
        // still idle.
        ProxyController.scheduleNextCheck(controller);
    }
}
