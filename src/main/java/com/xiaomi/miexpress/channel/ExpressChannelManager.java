/*
 * Exposes the express channel operations as a process-wide singleton and forwards each call to the
 * natively backed NExpressChannelManager, which it looks up through NExpressChannelManager.get
 * with the stored application context on every call. The two createChannel overloads first send
 * one analytics event through SdkCommonReporter, naming the requesting service and the requested
 * transfer mode, and then delegate. When no reporter is available they only log, and the channel
 * is still created. reportConvertMap is filled once in the constructor and turns the integer
 * transfer mode read from the client options into the label that gets reported. The remaining
 * methods do nothing beyond delegating.
 */
package com.xiaomi.miexpress.channel;

import android.content.Context;
import android.os.BaseBundle;

import androidx.annotation.NonNull;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.channel.ServerChannelOptionsV2;
import com.xiaomi.continuity.netbus.LinkAddress;
import com.xiaomi.continuity.netbus.utils.Log;
import com.xiaomi.continuity.report.SdkCommonReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class ExpressChannelManager implements IExpressChannelManager {
    private static final String TAG = "ExpressChannelManager";
    private static final String REPORT_EVENT = "lyraWifiConnectInfo";
    private static final String REPORT_SUB_EVENT = "P2pUsed";

    /**
     * volatile makes the fully constructed instance visible to threads that read it outside the
     * lock in getInstance.
     */
    private static volatile ExpressChannelManager sSingleton;

    private final Context mContext;

    /**
     * Keys are ExpressChannelTransMode integers and values are the labels sent as transferMode.
     * For example, a mode of 18 (TransMultiMaxThroughPut) is reported as multiMaxThroughPut, and a
     * mode missing from the map yields null.
     */
    Map<Integer, String> reportConvertMap = new HashMap<>();
    
    protected ExpressChannelManager(@NonNull Context ctx) {
        // Keeping the application context rather than the caller's means the singleton does not
        // hold on to a short-lived Activity or Service.
        mContext = ctx.getApplicationContext();
        reportConvertMap.put(ExpressChannelTransMode.TransNone.toInteger(), "normal");
        reportConvertMap.put(ExpressChannelTransMode.TransThroughPut.toInteger(), "throughputPriority");
        reportConvertMap.put(ExpressChannelTransMode.TransMaxThroughPut.toInteger(), "highSpeed");
        reportConvertMap.put(ExpressChannelTransMode.TransMultiMaxThroughPut.toInteger(), "multiMaxThroughPut");
    }
    
    /**
     * Double-checked locking: only the first call builds the instance, so the context passed by
     * any later caller is ignored.
     */
    public static ExpressChannelManager getInstance(@NonNull Context ctx) {
        if (sSingleton != null) {
            return sSingleton;
        }
        synchronized (ExpressChannelManager.class) {
            if (sSingleton != null) {
                return sSingleton;
            }
            sSingleton = new ExpressChannelManager(ctx);
            return sSingleton;
        }
    }

    public int confirmChannel(int channelId, int confirmResult) {
        // Shorthand for the three-argument form with a null extra.
        return NExpressChannelManager.get(mContext).confirmChannel(channelId, confirmResult, null);
    }

    @Override
    public int confirmChannel(int channelId, int confirmResult, String extra) {
        return NExpressChannelManager.get(mContext).confirmChannel(channelId, confirmResult, extra);
    }

    @Override
    public int createChannel(@NonNull LinkAddress peer, @NonNull ServiceName name, @NonNull ClientChannelOptionsV2 options,
                             @NonNull ChannelListener listener, @NonNull Executor executor) {
        SdkCommonReporter reporter = SdkCommonReporter.getInstance(mContext);
        if (reporter == null) {
            Log.e(TAG, "report is not initialized");
        } else {
            // Stays empty when the options carry no optional bundle.
            String keyString = "";
            BaseBundle bundle = options.getOptionalValues();
            if (bundle != null) {
                // getInt returns 0 when the key is absent, and that 0 is then looked up like any
                // other mode.
                keyString = reportConvertMap.get(bundle.getInt("CHANNEL_OPTIONAL_TRANS_MODE"));
            }
            Map<String, String> reporterInfo = new HashMap<>();
            reporterInfo.put("serviceName", name.getPackageName() + ":" + name.getName());
            reporterInfo.put("transferMode", keyString);
            reporterInfo.put("eventName", REPORT_SUB_EVENT);
            // The event is tracked before delegating, so it is recorded even if the channel
            // creation that follows fails.
            reporter.track(REPORT_EVENT, reporterInfo);
        }
        // The native manager's result is passed back unchanged.
        return NExpressChannelManager.get(mContext).createChannel(peer, name, options, listener, executor);
    }

    @Override
    public int createChannel(@NonNull String deviceId, @NonNull ServiceName name, @NonNull ClientChannelOptionsV2 options,
                             @NonNull ChannelListener listener, @NonNull Executor executor) {
        SdkCommonReporter reporter = SdkCommonReporter.getInstance(mContext);
        if (reporter == null) {
            Log.e(TAG, "report is not initialized");
        } else {
            String keyString = "";
            BaseBundle bundle = options.getOptionalValues();
            if (bundle != null) {
                // Same lookup as in the LinkAddress overload; only the target of the delegated
                // call differs.
                keyString = reportConvertMap.get(bundle.getInt("CHANNEL_OPTIONAL_TRANS_MODE"));
            }
            Map<String, String> reporterInfo = new HashMap<>();
            reporterInfo.put("serviceName", name.getPackageName() + ":" + name.getName());
            reporterInfo.put("transferMode", keyString);
            reporterInfo.put("eventName", REPORT_SUB_EVENT);
            reporter.track(REPORT_EVENT, reporterInfo);
        }
        return NExpressChannelManager.get(mContext).createChannel(deviceId, name, options, listener, executor);
    }

    @Override
    public int destroyChannel(int channelId) {
        return NExpressChannelManager.get(mContext).destroyChannel(channelId);
    }

    @Override
    public int registerChannelListener(@NonNull ServiceName name, @NonNull ServerChannelOptions options,
                                       @NonNull ChannelListener listener, @NonNull Executor executor) {
        return NExpressChannelManager.get(mContext).registerChannelListener(name, options, listener, executor);
    }

    @Override
    public int registerChannelListener(@NonNull ServiceName name, @NonNull ServerChannelOptionsV2 options,
                                       @NonNull ChannelListener listener, @NonNull Executor executor) {
        return NExpressChannelManager.get(mContext).registerChannelListener(name, options, listener, executor);
    }

    @Override
    public int unregisterChannelListener(@NonNull ServiceName name) {
        return NExpressChannelManager.get(mContext).unregisterChannelListener(name);
    }
}
