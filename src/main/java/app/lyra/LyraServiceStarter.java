/*
 * Registers one service id with netbus in a task posted to the executor, retrying up to three
 * times and recording the outcome in a registered flag shared with whoever passed it in.
 */
package app.lyra;

import com.xiaomi.continuity.netbus.NetBusManager;
import com.xiaomi.continuity.netbus.Result;

import app.util2.MiShareLogger;

import java.util.concurrent.atomic.AtomicBoolean;

public class LyraServiceStarter {
    private final String serviceId;
    private final NetBusManager netBusManager;
    private final SerialWorker executor;

    private final AtomicBoolean registered;

    LyraServiceStarter(String serviceId, NetBusManager netBusManager, SerialWorker executor, AtomicBoolean registered) {
        this.serviceId = serviceId;
        this.netBusManager = netBusManager;
        this.executor = executor;
        this.registered = registered;
    }

    /**
     * Each attempt waits up to the 25000L passed to await; the flag is set false after every
     * failure and true on success. Example: fail, fail, succeed gives two error logs and then
     * registered true; three failures leave it false with no further attempt.
     */
    private void registerServiceWithRetry() {
        MiShareLogger.debug("DefaultLyraStarter", "run registerService: " + serviceId);
        final int maxRetry = 3;
        int retryCount = 0;
        while (retryCount < maxRetry) {
            Result<com.xiaomi.continuity.netbus.RegisterServiceResultData> r = netBusManager.registerService(serviceId).await(25000L);
            if (r.isSuccess()) {
                registered.set(true);
                MiShareLogger.debug("DefaultLyraStarter", "registerService success, sId=" + serviceId);
                break;
            }else {
                registered.set(false);
                retryCount += 1;
                MiShareLogger.error("DefaultLyraStarter", "registerService failed, errorCode = [" + r.getErrorCode() + "], msg = [" + r.getMessage() + "], sId=" + serviceId + ", retryCnt=" + retryCount);
            }
        }
    }


    /**
     * Returns right after posting; the outcome is only visible through the shared flag.
     */
    public void register() {
        MiShareLogger.debug("DefaultLyraStarter", "call registerService: " + serviceId);
        executor.post(this::registerServiceWithRetry);
    }
}
