/*
 * Keeps a service in the foreground while NFC share tasks run. executeTask records the task and
 * starts the service with the foreground action, unless it is already in the foreground or
 * destroyed. It then subscribes to task events and requests permission. handleForegroundIntent
 * recognizes that action and posts the foreground notification. Once a finish or start failure
 * removes the last tracked task, the service leaves the foreground and stops itself.
 */
package app.lyra;

import android.app.Service;
import android.content.Intent;

import app.util2.MiShareLogger;
import app.util2.NotificationUtil;

import nfc.task.NfcShareTaskManager;
import nfc.task.ShareTask;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class LyraForegroundServiceDelegate implements NfcShareTaskManager.TaskListener {
    private final Service service;
    /**
     * Set by bringToForeground and cleared by stopForegroundService; it gates both stop-self
     * helpers.
     */
    private final AtomicBoolean foreground = new AtomicBoolean(false);
    /**
     * Once set by onDestroyed it is never cleared, so later tasks no longer start the service.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Tasks awaiting finish or start failure; Vector gives synchronized add and remove.
     */
    private final Vector tasks = new Vector();

    public LyraForegroundServiceDelegate(Service service) {
        this.service = service;
    }

    private void removeTask(ShareTask task) {
        this.tasks.remove(task);
        // The emptiness check runs after every removal, even for a task that was never tracked.
        if (this.tasks.isEmpty()) {
            MiShareLogger.info("LyraForegroundServiceDelegate", "checkStopService do stop");
            this.stopForegroundService();
        }
    }

    private void startForegroundIfNeeded() {
        MiShareLogger.debug("LyraForegroundServiceDelegate", "startForeground");
        if (this.destroyed.get()) {
            MiShareLogger.debug("LyraForegroundServiceDelegate", "service has destory");
        } else {
            if (!this.foreground.get()) {
                // Starts this same service class with the foreground action; Android expects a
                // startForeground call soon after startForegroundService.
                Intent intent = new Intent(this.service, this.service.getClass());
                intent.setAction("com.miui.mishare.action.START_MISHARE_FOREGROUND");
                this.service.startForegroundService(intent);
            }
        }
    }

    @Override
    public void onRunning(ShareTask task) {
        MiShareLogger.info("LyraForegroundServiceDelegate", "onTaskRunning");
    }

    @Override
    public void onReady(ShareTask task) {
        MiShareLogger.info("LyraForegroundServiceDelegate", "onTaskReady");
    }

    @Override
    public void onFinished(ShareTask task) {
        MiShareLogger.info("LyraForegroundServiceDelegate", "onTaskFinished");
        this.removeTask(task);
    }

    @Override
    public void onStartFail(ShareTask task) {
        MiShareLogger.info("LyraForegroundServiceDelegate", "onTaskStartFail");
        this.removeTask(task);
    }

    public void bringToForeground() {
        MiShareLogger.debug("LyraForegroundServiceDelegate", "bringToForeground");
        // Posts the notification only once until stopForegroundService clears the flag.
        if (!this.foreground.get()) {
            this.foreground.set(true);
            NotificationUtil.startForegroundNotification(this.service);
        }
    }

    public boolean handleForegroundIntent(Intent intent) {
        String action = intent.getAction();
        MiShareLogger.debug("LyraForegroundServiceDelegate", "bringToForeground action " + action);
        if ("com.miui.mishare.action.START_MISHARE_FOREGROUND".equals(action)) {
            this.bringToForeground();
            return true;
        } else {
            // Other intents bring the service forward only when they carry the need_foreground
            // extra, and they always return false.
            if (intent.getBooleanExtra("need_foreground", false)) {
                this.bringToForeground();
            }

            return false;
        }
    }

    public void executeTask(ShareTask task) {
        MiShareLogger.info("LyraForegroundServiceDelegate", "executeTaskJob jobType: " + task.getDirection());
        this.tasks.add(task);
        this.startForegroundIfNeeded();
        // Listening starts before permission is requested, so the finish or start-fail event that
        // removes this task can be received.
        NfcShareTaskManager.getInstance().addListener(this);
        NfcShareTaskManager.getInstance().requestPermission(task);
    }

    public void onDestroyed() {
        MiShareLogger.info("LyraForegroundServiceDelegate", "onDestroy");
        this.destroyed.set(true);
        NfcShareTaskManager.getInstance().removeListener(this);
    }

    public void stopForegroundService() {
        MiShareLogger.debug("LyraForegroundServiceDelegate", "stopForeground");
        if (this.foreground.get()) {
            // stopForeground(true) also removes the notification; the flag is cleared afterwards
            // so a new task can start the foreground again.
            this.service.stopForeground(true);
            this.service.stopSelf();
            this.foreground.set(false);
        }

    }

    public void stopSelfIfIdle() {
        MiShareLogger.debug("LyraForegroundServiceDelegate", "stopSelf mForeground:" + this.foreground.get());
        // Stops the service only when it is not in the foreground, so tasks still tracked keep it
        // alive.
        if (!this.foreground.get()) {
            this.service.stopSelf();
        }
    }

    public void stopSelfIfIdleById(int startId) {
        MiShareLogger.debug("LyraForegroundServiceDelegate", "stopSelf mForeground:" + this.foreground.get() + " startId: " + startId);
        if (!this.foreground.get()) {
            // stopSelf(startId) stops the service only if startId belongs to the most recent start
            // request.
            this.service.stopSelf(startId);
        }
    }
}
