package app.proxy;

import com.briridor.common.utility.Logger;

import app.manifest.StreamItem;

import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Idle checker
 */
public final
class IdleCheckTask extends TimerTask {

    /**
     * Containing controller.
     */
    public final ProxyController controller;


    /**
     * Create a idle checker within the controller
     */
    public IdleCheckTask(ProxyController controller) {

        this.controller = controller;

    }


    @Override
    public final void run() {
        // These three exits skip scheduleNextCheck, so the periodic check stops unless something
        // else reschedules it: after the network exit, NetworkCheckTask resumes it if the
        // network is acceptable 2 seconds later.
        if (controller.stopped) return;
        if (controller.session.getNetworkUnacceptable()) {
            controller.idleTimer.schedule(new NetworkCheckTask(controller), ProxyController.IDLE_CHECK_INTERVAL_MS);
            return;
        }
        if (controller.completionNoted) return;
        // Completion is only noted here; this run still reschedules once, and the next run ends
        // the chain at the check above.
        if (controller.session.getComplete())
            controller.completionNoted = true;

        // A lastRequestTime of -1 never counts as idle; with a threshold of 5 seconds, idle means
        // more than 5000 ms since the last request.
        if (controller.lastRequestTime != -1L && ((System.currentTimeMillis() - controller.lastRequestTime) > TimeUnit.SECONDS.toMillis(controller.session.getInternalConfig$playassure_release().getMinimumWebServerIdleThreshold()))) {

            // Returns without rescheduling itself; RestartTask calls scheduleNextCheck after the 2
            // second wait.
            if (controller.restartPending) {
                // we have already initiated a process reset, wait a bit then continue
                // even if we haven't received an update from the video server we'll
                // continue to reschedule this check
                controller.idleTimer.schedule(new RestartTask(controller), ProxyController.IDLE_CHECK_INTERVAL_MS);
                return;
            }

            // if we haven't had any requests from the video player for a while
            // we will set the "batch processing" mode on and send a reset to the
            // video server
            controller.session.startProcessing$playassure_release();
            if (controller.session.getInternalConfig$playassure_release().getPlayAssureLoggingEnabled()) {
                Logger.Forest.v( "Reading-ahead processing idle start");
            }
            // Video, audio and other items are handled alike: without failures the stored item is
            // cleared so later idle passes skip it; with failures restartPending is set and that
            // item restarted.
            StreamItem item = controller.session.getLastVideoSegmentRequested$playassure_release();
            if(item != null)
            {
                // start by seeing if we have failed any downloads
                if(!item.hasFailedDownloads())
                {
                    // download has not failed
                    // don't send the reset
                    controller.session.setLastVideoSegmentRequested$playassure_release(null);
                }
                else
                {
                    controller.restartPending = true;
                    controller.session.restartRequestsForItem$playassure_release(item);
                }
            }
            item = controller.session.getLastAudioSegmentRequested$playassure_release();

            if(item != null)
            {
                // start by seeing if we have failed any downloads
                if(!item.hasFailedDownloads())
                {
                    // download has not failed
                    // don't send the reset
                    controller.session.setLastAudioSegmentRequested$playassure_release(null);
                }
                else
                {
                    controller.restartPending = true;
                    controller.session.restartRequestsForItem$playassure_release(item);
                }
            }


            item = controller.session.getLastOtherSegmentRequested$playassure_release();
            if(item != null)
            {
                // start by seeing if we have failed any downloads
                if(!item.hasFailedDownloads())
                {
                    // download has not failed
                    // don't send the reset
                    controller.session.setLastOtherSegmentRequested$playassure_release(null);
                }
                else
                {
                    controller.restartPending = true;
                    controller.session.restartRequestsForItem$playassure_release(item);
                }
            }

        }
        // Reached when not idle, or after an idle pass has handled the stored items, keeping the
        // check running.
        ProxyController.scheduleNextCheck(controller);
    }


}
