/*
 * Drives netbus discovery for one service id: the public calls flip the discovering flag and post
 * start or stop tasks to the executor, where the blocking startDiscovery and stopDiscovery calls
 * run. Subclasses supply the data type and medium type, and may adjust the start options through
 * buildStartOptions. The service and listener registration flags are passed in by the caller, so
 * whoever else holds the same AtomicBoolean instances decides whether a posted task talks to
 * netbus or returns early. Pause and resume reuse the stored mode without touching the discovering
 * flag.
 */
package app.lyra;

import android.util.Log;

import com.xiaomi.continuity.netbus.DiscoveryOptions;
import com.xiaomi.continuity.netbus.DiscoveryResultData;
import com.xiaomi.continuity.netbus.NetBusManager;
import com.xiaomi.continuity.netbus.Result;
import com.xiaomi.continuity.netbus.StartDiscoveryOptionsV2;
import com.xiaomi.continuity.netbus.StopDiscoveryOptions;

import app.util2.MiShareLogger;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseLyraDiscover {
    /**
     * Read only inside posted stop tasks; when false the stop is logged and skipped.
     */
    private final AtomicBoolean serviceRegistered;
    /**
     * Checked when a start task runs; when false the start is dropped and discovering is reset.
     */
    private final AtomicBoolean listenerRegistered;
    protected final NetBusManager netBusManager;
    /**
     * True from an accepted startDiscover until stopDiscover; pauseDiscover and resumeDiscover
     * leave it unchanged.
     */
    protected AtomicBoolean discovering = new AtomicBoolean(false);
    /**
     * Last mode accepted by startDiscover and reused by resumeDiscover; 1 means low frequency, any
     * other value high.
     */
    protected int discoveryMode = 2;
    private final SerialWorker executor;
    private final String serviceId;

    BaseLyraDiscover(String serviceId, NetBusManager netBusManager, AtomicBoolean serviceRegistered, AtomicBoolean listenerRegistered, SerialWorker executor) {
        this.serviceRegistered = serviceRegistered;
        this.listenerRegistered = listenerRegistered;
        this.netBusManager = netBusManager;
        this.executor = executor;
        this.serviceId = serviceId;

    }

    /**
     * Reads data type and medium type on the caller's thread and captures them in the task, so the
     * posted start uses the values current at the time of the call.
     */
    private void postStartDiscover(int modeToStart) {
        final DiscoveryOptions.DiscoveryDataType dataType = getDataType();
        int mediumType = getMediumType();
        MiShareLogger.debug("DefaultLyraL1Discover", "startDiscover() called, mediumType=" + mediumType + ", dataType=" + dataType);
        executor.post(() -> doStartDiscover(modeToStart, mediumType, dataType));
    }

    private void postStopDiscover() {
        final DiscoveryOptions.DiscoveryDataType dataType = getDataType();
        final int mediumType = getMediumType();
        MiShareLogger.debug("DefaultLyraL1Discover", "stopDiscoveryWithDataType() called with: dataType = [" + dataType + "], mediumType=" + mediumType);
        executor.post(() -> doStopDiscover(dataType, mediumType));
    }

    private void doStartDiscover(int modeToStart, int mediumType, DiscoveryOptions.DiscoveryDataType dataType) {
        MiShareLogger.debug("DefaultLyraL1Discover", "doStartDiscover run, mHasRegisterDiscoveryListener = " + listenerRegistered);
        // Clearing the flag here lets a later startDiscover go through instead of being dropped
        // as a duplicate.
        if (!listenerRegistered.get()) {
            MiShareLogger.warn("DefaultLyraL1Discover", "doStartDiscover| listener not register yet");
            discovering.set(false);
            return;
        }

        // Mode 1 gives LOW; every other value, including the default 2, gives HIGH. Example:
        // startDiscover(1) followed by pauseDiscover and resumeDiscover sends LOW both times.
        DiscoveryOptions.DiscoveryFrequency freq = DiscoveryOptions.DiscoveryFrequency.HIGH;
        // mode 1 selects low-frequency discovery
        if (modeToStart == 1) {
            freq = DiscoveryOptions.DiscoveryFrequency.LOW;
        }
        StartDiscoveryOptionsV2.Builder builder = new StartDiscoveryOptionsV2.Builder()
                .setMediumType(mediumType)
                .setDataType(dataType)
                .setFrequency(freq)
                .setWaitForEnvSatisfied(true);
        // Passes the builder through the subclass hook, which by default just builds it.
        StartDiscoveryOptionsV2 discoveryOptionsV2 = buildStartOptions(builder);
        MiShareLogger.debug("DefaultLyraL1Discover", "startDiscovery, discoveryOptionsV2 = " + discoveryOptionsV2);
        // Blocks this task for at most the 3000L passed to await; the result is only logged, and
        // discovering stays true whatever it reports.
        Result<DiscoveryResultData> r = netBusManager.startDiscovery(serviceId, discoveryOptionsV2).await(3000L);
        DiscoveryResultData discoveryResultData = r.getData();
        MiShareLogger.debug("DefaultLyraL1Discover", "startDiscovery result: " + (discoveryResultData != null ? discoveryResultData.getDiscResult() : null));
    }

    /**
     * Guards on service registration rather than listener registration; by the time this runs,
     * stopDiscover has already set discovering false, or pauseDiscover has left it true.
     */
    private void doStopDiscover(DiscoveryOptions.DiscoveryDataType dataType, int mediumType) {
        if (!serviceRegistered.get()) {
            MiShareLogger.warn("DefaultLyraL1Discover", "doStopDiscover| service not register yet");
            return;
        }
        Log.d("DefaultLyraL1Discover", "stopDiscover run");
        StopDiscoveryOptions.Builder builder = new StopDiscoveryOptions.Builder();
        builder.setDataType(dataType);
        builder.setMediumType(mediumType);
        // Like the start path, waits up to 3000L and only logs success or the error code and
        // message.
        Result<DiscoveryResultData> r = netBusManager.stopDiscovery(serviceId, builder.build()).await(3000L);
        if (r.isSuccess()) {
            MiShareLogger.debug("DefaultLyraL1Discover", "stopDiscover onSuccess() called");
        } else {
            MiShareLogger.error("DefaultLyraL1Discover", "stopDiscover onError() called with: i = [" + r.getErrorCode() + "], s = [" + r.getMessage() + "]");
        }
    }

    protected abstract DiscoveryOptions.DiscoveryDataType getDataType();

    protected abstract int getMediumType();

    /**
     * Hook for subclasses to add fields; called inside the start task after medium, data type,
     * frequency and the wait flag are set.
     */
    protected StartDiscoveryOptionsV2 buildStartOptions(StartDiscoveryOptionsV2.Builder builder) {
        return builder.build();
    }

    /**
     * The compareAndSet lets only one start through until a matching stopDiscover; a second call
     * is logged and ignored, and its mode is not stored.
     */
    public final void startDiscover(int discoveryMode) {
        if (discovering.compareAndSet(false, true)) {
            this.discoveryMode = discoveryMode;
            postStartDiscover(discoveryMode);
        } else {
            MiShareLogger.warn("DefaultLyraL1Discover", "ignore dup startDiscover opt");
        }
    }

    public boolean isDiscovering() {
        return discovering.get();
    }

    /**
     * Posts a stop but keeps discovering true, so resumeDiscover can restart and a later
     * startDiscover is still treated as a duplicate.
     */
    public final void pauseDiscover() {
        if (discovering.get()) {
            postStopDiscover();
        }
    }

    public final void resumeDiscover() {
        if (discovering.get()) {
            postStartDiscover(discoveryMode);
        }
    }

    /**
     * Returns true only when this call flipped discovering from true to false and posted the stop.
     */
    public final boolean stopDiscover() {
        if (discovering.compareAndSet(true, false)) {
            postStopDiscover();
            return true;
        } else {
            MiShareLogger.warn("DefaultLyraL1Discover", "ignore dup stopDiscover opt");
            return false;
        }
    }

    /**
     * The get is only a fast check; if another thread stops in between, stopDiscover's
     * compareAndSet fails and just logs.
     */
    public final void stopIfActive() {
        if (discovering.get()) {
            stopDiscover();
        }
    }
}
