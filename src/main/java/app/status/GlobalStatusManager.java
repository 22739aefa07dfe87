/*
 * Holds process-wide UI and connection flags in one lazily created singleton, each flag kept in an
 * AtomicBoolean and read or written through plain getters and setters. Two static checks delegate
 * to helper classes using the application instance rather than any stored state.
 */
package app.status;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.connectivity.MirrorManagerHelper;

import app.util2.MiShareLogger;

import java.util.concurrent.atomic.AtomicBoolean;

import app.mishare.util.DrariRoCastHelper;

// 全局状态管理类
public class GlobalStatusManager {
    private AtomicBoolean connected = new AtomicBoolean(false);
    private AtomicBoolean foreground = new AtomicBoolean(false);
    private AtomicBoolean sending = new AtomicBoolean(false);
    private AtomicBoolean ready = new AtomicBoolean(false);
    private AtomicBoolean deviceListViewShowing = new AtomicBoolean(false);
    private AtomicBoolean transformShowing = new AtomicBoolean(false);
    /**
     * Plain int changed only through setState, which stores 0 for true and 1 for false.
     */
    private int state;

    private GlobalStatusManager() {
    }

    public static GlobalStatusManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Reports what MirrorManagerHelper.isMirrorWorking returns for the application instance; no
     * state of this class is involved.
     */
    public static boolean isSupportedDevice() {
        return MirrorManagerHelper.isMirrorWorking(MiShareApplication.getInstance());
    }

    public static boolean isCompatibleDevice() {
        return DrariRoCastHelper.isScreenProjecting(MiShareApplication.getInstance());
    }

    public int getState() {
        return state;
    }

    public boolean isDeviceListViewShowing() {
        // The AtomicBoolean itself is concatenated; its string form is the current value, matching
        // the explicit get used in isTransformShowing.
        MiShareLogger.debug("GlobalStatusManager", "isDeviceListViewShowing: " + deviceListViewShowing);
        return deviceListViewShowing.get();
    }

    public boolean isForeground() {
        return foreground.get();
    }

    public boolean isConnected() {
        return connected.get();
    }

    public boolean isReady() {
        return ready.get();
    }

    public boolean isTransformShowing() {
        MiShareLogger.debug("GlobalStatusManager", "isTransformShowing: " + transformShowing.get());
        return transformShowing.get();
    }

    public void setForeground(boolean foreground) {
        this.foreground.set(foreground);
    }

    public void setSending(boolean sending) {
        this.sending.set(sending);
    }

    public void setConnected(boolean connected) {
        this.connected.set(connected);
    }

    /**
     * Inverts the boolean into the int state: setState(true) makes getState return 0, and
     * setState(false) makes it return 1.
     */
    public void setState(boolean state) {
        this.state = state ? 0 : 1;
    }

    public void setReady(boolean ready) {
        this.ready.set(ready);
    }

    public void setDeviceListViewShowing(boolean deviceListViewShowing) {
        this.deviceListViewShowing.set(deviceListViewShowing);
    }

    public void setTransformShowing(boolean transformShowing) {
        MiShareLogger.debug("GlobalStatusManager", "updateTransformVisibility: " + transformShowing);
        this.transformShowing.set(transformShowing);
    }

    /**
     * The instance is built when this holder class is first initialized, which happens on the
     * first getInstance call; JVM class initialization makes that creation happen once.
     */
    private static abstract class InstanceHolder {
        public static final GlobalStatusManager instance = new GlobalStatusManager();
    }
}
