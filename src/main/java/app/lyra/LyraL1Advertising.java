/*
 * Base for one net bus advertising channel. Subclasses supply the payload and medium type and may
 * override the data type, extended data and option building. Public calls only change the started
 * flag and remember the mode, then post the real start or stop onto the SerialWorker, where each
 * net bus call waits up to 3 seconds. started records what callers asked for, not what the net bus
 * reported: startChannels resends according to it, pauseChannels suspends without clearing it, and
 * stopChannels clears it. Nothing is sent while serviceReady is false, and a start attempted then
 * also clears started.
 */
package app.lyra;

import android.content.Context;

import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import com.xiaomi.continuity.netbus.AdvertisingOptions;
import com.xiaomi.continuity.netbus.AdvertisingResultData;
import com.xiaomi.continuity.netbus.NetBusManager;
import com.xiaomi.continuity.netbus.Result;
import com.xiaomi.continuity.netbus.StartAdvertisingOptionsV2;
import com.xiaomi.continuity.netbus.StopAdvertisingOptions;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class LyraL1Advertising implements LyraChannelControl {
    private final AtomicBoolean serviceReady;
    private final SerialWorker executor;
    private final String serviceName;
    private final NetBusManager netBus;

    /**
     * Set by startAdvertising through compareAndSet, so only the first of several start calls
     * posts; cleared by stopChannels and by doStartAdvertising when the service is not ready.
     */
    protected AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Last requested mode, reused by startChannels. It is 2 until startAdvertising runs.
     */
    protected int frequency = 2;

    protected abstract byte[] getAdvertisingData();

    protected abstract int getMediumType();

    LyraL1Advertising(String serviceName, NetBusManager netBus, AtomicBoolean serviceReady, SerialWorker executor) {
        this.serviceReady = serviceReady;
        this.netBus = netBus;
        this.executor = executor;
        this.serviceName = serviceName;
    }

    private void postStartAdvertising(int mode) {
        MiShareLogger.debug("DefaultLyraL1Advertising", "doStartAdvertising| frequency = " + mode);
        executor.post(() -> this.doStartAdvertising(mode));
    }

    private void postStopAdvertising() {
        executor.post(() -> this.doStopAdvertising());
    }

    protected static byte[] buildServiceBits(Context context) {
        return LyraServiceInfoHelper.buildServiceBits(context);
    }

    /**
     * Frequency defaults to MEDIUM_HIGH on whitelisted devices and HIGH elsewhere; mode 1 forces
     * LOW on any device, and any other mode, such as the initial 2, keeps the default.
     */
    private void doStartAdvertising(int mode) {
        if (!serviceReady.get()) {
            MiShareLogger.warn("DefaultLyraL1Advertising", "doStartAdvertising| service not ready yet");
            // Clearing started lets the next startAdvertising pass its compareAndSet instead of
            // being ignored as a duplicate.
            started.set(false);
            return;
        }
        AdvertisingOptions.AdvertisingDataType dataType = getDataType();
        int mediumType = getMediumType();
        byte[] advertisingData = getAdvertisingData();
        byte[] extendData = getExtendData();
        AdvertisingOptions.AdvertisingFrequency frequency = DeviceUtil.isDeviceWhitelisted() ?
                AdvertisingOptions.AdvertisingFrequency.MEDIUM_HIGH : AdvertisingOptions.AdvertisingFrequency.HIGH;
        if (mode == 1) {
            frequency = AdvertisingOptions.AdvertisingFrequency.LOW;
        }
        StartAdvertisingOptionsV2.Builder builder = new StartAdvertisingOptionsV2.Builder()
                .setDataType(dataType)
                .setFrequency(frequency)
                .setMediumType(mediumType)
                .setWaitForEnvSatisfied(true);
        StartAdvertisingOptionsV2 opts = buildOptions(builder);

        MiShareLogger.debug("DefaultLyraL1Advertising", "startAdvertising| startAdvertisingOptionsV2=" + opts
                + " extendData=" + Arrays.toString(extendData)
                + " data=" + Arrays.toString(advertisingData));
        // The result is only logged; a failure or a timeout leaves started set.
        Result<AdvertisingResultData> await = netBus.startAdvertising(serviceName, opts, advertisingData, extendData).await(3 * 1000);
        // getData may be null, in which case the log shows null.
        AdvertisingResultData data = await.getData();
        MiShareLogger.debug("DefaultLyraL1Advertising", "startAdvertising result:" + (data != null ? data.getAdvResult() : null));
    }

    private void doStopAdvertising() {
        // A stop while not ready is dropped; started was already cleared by stopChannels, so it is
        // not retried.
        if (!serviceReady.get()) {
            MiShareLogger.warn("DefaultLyraL1Advertising", "doStopAdvertising| service not ready yet");
            return;
        }
        AdvertisingOptions.AdvertisingDataType dataType = getDataType();
        int mediumType = getMediumType();
        MiShareLogger.debug("DefaultLyraL1Advertising", "doStopAdvertising() called, dataType=" + dataType);
        StopAdvertisingOptions.Builder builder = new StopAdvertisingOptions.Builder();
        builder.setDataType(dataType);
        builder.setMediumType(mediumType);
        StopAdvertisingOptions opts = builder.build();
        MiShareLogger.debug("DefaultLyraL1Advertising", "stopAdvertising| option=" + opts);
        Result result = netBus.stopAdvertising(serviceName, opts).await(3 * 1000);
        if (result.isSuccess()) {
            MiShareLogger.debug("DefaultLyraL1Advertising", "stopAdvertising onSuccess() called with: advertisingResultData = [" + result.getData() + "]");
        } else {
            MiShareLogger.error("DefaultLyraL1Advertising", "stopAdvertising onError() called with: errorCode = [" + result.getErrorCode() + "], msg = [" + result.getMessage() + "]");
        }
    }

    @Override
    public void startChannels() {
        if (started.get()) {
            postStartAdvertising(frequency);
        }
    }

    @Override
    public void stopChannels() {
        // compareAndSet makes repeated stops post only once.
        if (!started.compareAndSet(true, false)) {
            MiShareLogger.warn("DefaultLyraL1Advertising", "ignore dup stopAdvertising opt");
        } else {
            postStopAdvertising();
        }
    }

    @Override
    public void updateMode(int mode) {
        // While already started, a start is posted again only when the mode changes.
        startAdvertising(mode, mode != frequency);
    }

    @Override
    public void pauseChannels() {
        // Posts a stop only while started is set, and leaves started true so startChannels can
        // resume.
        if (started.get()) {
            postStopAdvertising();
        }
    }

    @Override
    public void destroy() {
        stopChannels();
    }

    protected AdvertisingOptions.AdvertisingDataType getDataType() {
        return AdvertisingOptions.AdvertisingDataType.NORMAL;
    }

    /**
     * Empty by default, so no extended data is sent.
     */
    protected byte[] getExtendData() {
        return new byte[0];
    }

    /**
     * Hook for subclasses to adjust the builder before build.
     */
    protected StartAdvertisingOptionsV2 buildOptions(StartAdvertisingOptionsV2.Builder builder) {
        return builder.build();
    }

    public boolean isAdvertising() {
        return started.get();
    }

    /**
     * When not started, compareAndSet sets it and posts; when already started, posts only if
     * always is true. frequency is stored only when a start is posted.
     */
    protected void startAdvertising(int mode, boolean always) {
        if (!started.compareAndSet(false, true) && !always) {
            MiShareLogger.warn("DefaultLyraL1Advertising", "ignore dup startAdvertising opt");
        } else {
            frequency = mode;
            postStartAdvertising(mode);
        }
    }

    /**
     * Starts advertising with the given mode unless already started.
     */
    public void startAdvertising(int mode) {
        startAdvertising(mode, false);
    }

    public void stopAdvertising() {
        stopChannels();
    }

    /**
     * Hook for owners that bound advertising to their own lifecycle; subclasses may extend it.
     */
    public void onStart(int mode) {
        startAdvertising(mode, false);
    }

    public void onStop() {
        stopChannels();
    }
}
