/*
 * The base class for one NFC send or receive job. Each job is identified by a random UUID and by a
 * process-wide serial used in its log prefix. The manager launches a job through begin(), which
 * reports ready, creates and starts a watchdog, and then calls the subclass's doStart. Subclasses
 * report progress through onTaskRunning and onTaskComplete, which forward to the callback the
 * state tracker installs. The watchdog must be fed during long work, or onTimeout fires.
 */
package nfc.task;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.ToastUtil;

import stats.StatTracker;

import app.util2.MiShareLogger;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import app.device.BluetoothStateManager;

public abstract class ShareTask {

    /**
     * The state tracker sets this when the job is tracked; until then it is null and the on*
     * methods skip it.
     */
    private TaskCallback callback;
    private final Context context;
    private final Handler mainHandler;
    /**
     * Created on the first onTaskReady, so feedWatchDog, stopWatchDog and onTaskComplete must not
     * be called before begin().
     */
    private TaskWatchDog watchDog;
    private final String tag;
    private final int serial;
    private final String uuid;
    private static final AtomicInteger idCounter = new AtomicInteger(0);
    /**
     * 0 means send and any other value means receive; it picks the log prefix and the manager's
     * admission rule.
     */
    private final int direction;

    public ShareTask(Context context, int direction) {
        // All tasks share the serial counter and it starts at 1, so the first task's tag is [SJ1]
        // or [RJ1].
        this.serial = idCounter.addAndGet(1);
        this.context = context;
        this.uuid = UUID.randomUUID().toString();
        this.tag = (direction == 0 ? "[SJ" : "[RJ") + this.serial + "]";
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.direction = direction;
    }

    public abstract void onStateChanged(boolean cancelConfirmed);

    /**
     * Returns 0 when Bluetooth and Wi-Fi are both on or can be switched on. It returns 28 when
     * Bluetooth is off and enable() fails, and 27 when Wi-Fi is off and cannot be enabled; each
     * failure also shows a toast. Wi-Fi is checked only after Bluetooth passes.
     */
    protected int checkNetwork() {
        int result = 0;
        if (!BluetoothStateManager.isEnabled(this.context) && !BluetoothAdapter.getDefaultAdapter().enable()) {
            StatTracker.track("\u4e92\u4f20\u6b63\u5728\u4f20\u8f93", "send");
            ToastUtil.showToastById(MiShareApplication.getInstance(), R.string.nfc_wifi_and_bluetooth, 0);
            result = 28;
        }
        if (result == 0) {
            WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled() && !wifiManager.setWifiEnabled(true)) {
                StatTracker.track("\u4e92\u4f20\u6b63\u5728\u4f20\u8f93", "send");
                ToastUtil.showToastById(MiShareApplication.getInstance(), R.string.nfc_wifi_and_bluetooth, 0);
                result = 27;
            }
        }
        return result;
    }

    public abstract boolean isSameAs(ShareTask other);

    protected abstract void doStart();

    public void feedWatchDog() {
        this.watchDog.feed();
    }

    /**
     * A positive timeout, in milliseconds, replaces the default delay for this period.
     */
    public void feedWatchDog(int timeout) {
        this.watchDog.feedWithTimeout(timeout);
    }

    public final Context getContext() {
        return this.context;
    }

    public String getUuid() {
        return this.uuid;
    }

    protected abstract String getLogTag();

    public int getDirection() {
        return this.direction;
    }

    /**
     * Logs at error level, and like logInfo puts the task tag in front of the message.
     */
    public final void logWarning(String tag, String msg) {
        MiShareLogger.error(tag, this.tag + msg);
    }

    public final void logInfo(String tag, String msg) {
        MiShareLogger.info(tag, this.tag + msg);
    }

    protected void onPermissionDenied() {
        StatTracker.track("\u6388\u6743\u62d2\u7edd", "send");
    }

    public void onBusy() {

    }

    public void onExtraData(String msg, Bundle extra) {

    }

    /**
     * A click on one of this task's notifications (the action and its extras). Tasks that post
     * notifications override it; any other task only logs the action.
     */
    public void onNotificationAction(String action, Bundle data) {
        logWarning(getLogTag(), "onNotificationAction() not handled: " + action);
    }

    /**
     * Reports finished to the tracker, which drops the job and notifies the manager, and then ends
     * the watchdog thread.
     */
    public void onTaskComplete(ShareTask job) {
        logInfo(getLogTag(), "onTaskComplete()");
        if (this.callback != null) {
            this.callback.onFinished(job);
        }
        this.watchDog.quit();
    }

    public void onLimitExceeded() {

    }

    public abstract void onTimeout();

    public boolean isStartable() {
        return true;
    }

    /**
     * The watchdog object is reused, but each call starts a new watchdog thread.
     */
    protected void onTaskReady(ShareTask job) {
        logInfo(getLogTag(), "onTaskReady()");
        if (this.callback != null) {
            this.callback.onReady(job);
        }
        if (this.watchDog == null) {
            this.watchDog = new TaskWatchDog(this);
        }
        this.watchDog.start();
    }

    public void onTaskRunning(ShareTask job) {
        logInfo(getLogTag(), "onTaskRunning()");
        if (this.callback != null) {
            this.callback.onRunning(job);
        }
    }

    public void stopWatchDog() {
        this.watchDog.stop();
    }

    public void onRelease() {

    }

    /**
     * The order matters: the watchdog exists and is armed before doStart, so a doStart that stalls
     * still times out.
     */
    protected final void begin() {
        onTaskReady(this);
        doStart();
    }

    /**
     * Returning true makes the manager call begin() on its task thread instead of the pool.
     */
    protected boolean isSelfScheduling() {
        return false;
    }

    /**
     * Runs the runnable at once when already on the main thread, and otherwise posts it there.
     */
    protected void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            this.mainHandler.post(runnable);
        }
    }

    void setCallback(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ShareTask) {
            return isSameAs((ShareTask) o);
        }
        return false;
    }
}
