/*
 * Turns advertising off after a fixed delay once the all-devices switch is on. Each advert change
 * starts the close timer unless it is already running. When the timer fires, the service is turned
 * off at once, or, if it is busy, the turn-off is deferred to the next onResume through
 * closePending. If the switch is not all-on, an advert change drops the timer and any deferred
 * close.
 */
package app.task;

import android.content.Context;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.connectivity.MiShareService;

import app.util2.MiShareLogger;

public class AdvertAutoCloser {
    private final int autoCloseDelayMs = 600000; // 10分钟
    private final MiShareService service;
    private final Context context;
    private TimeoutTimer closeTimer;
    /**
     * Set only when the timeout fires while the service is busy, and cleared when onResume
     * performs the close or the switch is found not all-on.
     */
    private boolean closePending = false;

    public AdvertAutoCloser(MiShareService service) {
        this.service = service;
        this.context = MiShareApplication.getInstance();
    }

    private void closeIfPending() {
        if (closePending) {
            closePending = false;
            stopAdvertising();
        }
    }

    private void cancelTimer() {
        if (closeTimer != null) {
            closeTimer.stop();
            closeTimer = null;
        }
    }

    private void onCloseTimeout() {
        logMessage("stopAdvertAll timeout. try stop " + service.isBusy());
        // Dropping the fired timer makes the next startCloseTimer build a new TimeoutTimer.
        cancelTimer();
        if (service.isBusy()) {
            closePending = true;
        } else {
            stopAdvertising();
        }
    }

    private void logMessage(String message) {
        MiShareLogger.debug("AutoClose", message);
    }

    private void startCloseTimer() {
        if (closeTimer == null) {
            closeTimer = new TimeoutTimer(this::onCloseTimeout, autoCloseDelayMs);
        }
        // start is called only when the timer reports it is not started, so advert changes while
        // it runs leave it alone.
        if (!closeTimer.isStarted()) {
            logMessage("stopAdvertAllDelay");
            closeTimer.start();
        }
    }

    private void stopAdvertising() {
        logMessage("stopAdvertAll");
        service.turnOff();
    }

    private void pauseTimer() {
        if (closeTimer != null) {
            closeTimer.reset();
        }
    }

    public void onAdvertChanged() {
        // The timer runs only while the stored switch status is all-on (2).
        if (!SwitchStateHelper.isSwitchAllOpen()) {
            logMessage("ignore advert change while not on");
            cancelTimer();
            closePending = false;
            return;
        }
        startCloseTimer();
    }

    public void onResume() {
        closeIfPending();
    }

    public void onPause() {
        pauseTimer();
    }
}
