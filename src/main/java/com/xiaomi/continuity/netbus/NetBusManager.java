/*
 * Client-side facade that forwards discovery, advertising, connection, payload, heartbeat and
 * event calls to a remote service reached through a ServiceExecutor built from an explicit Intent.
 * Nearly every public method follows the same path. It null-checks its arguments, logs, creates an
 * AsyncResult and wraps it in a ResultReceiver from createResultReceiver. It then hands mExecutor
 * a lambda that calls the service, with handleException turning any exception into error code -1.
 * The service replies through the receiver: result code 0 completes the AsyncResult with the
 * parcelable under "data", and any other code fails it with the "message" string. One Binder
 * token, created by the singleton, identifies this client on registration-style calls, and the
 * nested listener stubs relay service callbacks back to caller-supplied listeners. The
 * error-message cache, the cached service version and the death-recipient list are guarded by the
 * instance monitor.
 */
package com.xiaomi.continuity.netbus;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.xiaomi.continuity.ContinuityServiceManager;
import com.xiaomi.continuity.VersionFeatureHelper;
import com.xiaomi.continuity.netbus.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The constructor is private, so the only way to get an instance is getInstance.
 */
public final class NetBusManager {
    /**
     * The Intent built in the constructor pairs this exact class name with the package from
     * NetBusUtils.getServicePackageName, so it must match the service's real class.
     */
    private static final String NETBUS_SERVICE_CLASS_NAME = "com.xiaomi.continuity.netbus.service.NetBusService";
    private static final String TAG = "NetBusManager";
    /**
     * Guarded by the class lock through the static synchronized getInstance; once set it is never
     * cleared in this class.
     */
    private static NetBusManager sInstance;
    private final Context mContext;
    private final ServiceExecutor<INetBusService> mExecutor;
    /**
     * Identity token sent with registration, advertising, discovery and config calls; it is
     * created once per manager, so the service receives the same token on all of them.
     */
    private final IBinder mToken;
    private final String mPackageName;

    /**
     * Maps error codes to messages; null until a getErrMsgMaps reply arrives with result code 0,
     * and read and written only under the instance lock.
     */
    private Map<Integer, String> mErrMsgMaps;
    /**
     * True while a getErrMsgMaps request is outstanding, so checkErrMsgMaps does not start a
     * second one; the reply handler and the executor's error callback both reset it.
     */
    private boolean mIsUpdateErrMsgMaps = false;
    /**
     * Service version cached by printVersion after its first getVersion reply; it stays null while
     * debug logging is off, because printVersion returns early then.
     */
    private RuntimeVersion mServiceVersion;

    /**
     * Death recipients are held weakly, so registering one does not keep it reachable; binderDied
     * skips entries whose referent is gone. Guarded by the instance lock.
     */
    private final List<WeakReference<DeathRecipient>> mWeakReferenceList = new ArrayList<>();

    private NetBusManager(Context context) {
        // The manager is a process-wide singleton, so only the application context is stored,
        // never a shorter-lived one.
        mContext = context.getApplicationContext();
        Intent intent = new Intent();
        intent.setClassName(NetBusUtils.getServicePackageName(), NETBUS_SERVICE_CLASS_NAME);
        // The executor receives the AIDL Stub::asInterface converter and binderDied as its
        // callbacks; binderDied fans out to the registered DeathRecipients.
        mExecutor = new ServiceExecutor<>(context, intent, TAG, INetBusService.Stub::asInterface,
                this::binderDied);

        mToken = new Binder();
        mPackageName = mContext.getPackageName();

        Log.i(TAG, String.format("sdk versionCode:%s, versionName:%s, isTestEnv:%s",
                NetBusUtils.getVersionCode(mContext), NetBusUtils.getVersionName(), NetBusUtils.isTestEnv(context)));
        // Starts the error-message fetch early so getErrMsg usually finds the map filled; the
        // fetch is asynchronous, so the map can still be null right after construction.
        checkErrMsgMaps();
    }

    /**
     * Lazily creates the singleton. Later calls ignore their context argument and return the first
     * instance, and the class lock ensures that concurrent first calls create only one manager.
     */
    public static synchronized NetBusManager getInstance(Context context) {
        Objects.requireNonNull(context);
        if (sInstance == null) {
            sInstance = new NetBusManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * confirm connection
     *
     * @param connectionId connectionId
     * @param accept       accept flag
     * @param data         additional data during confirmation
     * @return AsyncResult
     */
    public AsyncResult<Void> confirmConnection(String connectionId, int accept, byte[] data) {
        Objects.requireNonNull(connectionId);
        Log.i(TAG, "confirmConnection connectionId:%s, accept:%s", connectionId, accept);
        // The raw AsyncResult is completed either by the receiver when the service replies, or by
        // handleException with -1 if invoking the service throws.
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // data is not null-checked and goes to the service as given; accept is passed as a plain
        // int with no range check.
        mExecutor.execute(service -> service.confirmConnection(connectionId, accept, data, receiver),
                e -> this.handleException(e, result));
        return result;
    }

    /**
     * @param enabled true: enable debug log, false:disable debuug log
     */
    public void debugEnabled(boolean enabled) {
        Log.debugEnabled(enabled);
    }

    /**
     * disconnect the connection
     *
     * @param connectionId connection id
     * @return result AsyncResult<Void>
     */
    public AsyncResult<Void> disconnect(String connectionId) {
        Objects.requireNonNull(connectionId);
        Log.i(TAG, "disconnect connectionId:%s", connectionId);
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        mExecutor.execute(service -> service.disconnect(connectionId, receiver),
                e -> this.handleException(e, result));
        return result;
    }

    /**
     * get returned error message
     *
     * @param errorCode errorCode
     * @return error message
     */
    public String getErrMsg(int errorCode) {
        String errMsg;
        // Under the lock, a loaded map answers directly. A missing map triggers checkErrMsgMaps,
        // which starts a fetch unless one is already running, and this call falls back without
        // waiting for it.
        synchronized (this) {
            if (mErrMsgMaps != null) {
                errMsg = mErrMsgMaps.get(errorCode);
            } else {
                checkErrMsgMaps();
                errMsg = null;
            }

        }
        // Fallback when the code is absent from the map or the map is not loaded yet: code 0
        // yields "success", and any other code, for example 7, yields "failed".
        return errMsg != null ? errMsg : (errorCode == 0 ? "success" : "failed");
    }

    /**
     * get the runtime version of the service
     *
     * @return AsyncResult
     */
    public AsyncResult<RuntimeVersion> getRuntimeVersion() {
        AsyncResult result = new AsyncResult();
        // This receiver ignores resultCode and reads the Bundle directly. A missing "versionCode"
        // reads as 0 and a missing "versionName" becomes "", so any reply completes the result
        // successfully. It does not fill mServiceVersion; only printVersion caches the version.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                int versionCode = resultData.getInt("versionCode");
                String versionName = resultData.getString("versionName");
                result.success(new RuntimeVersion(versionCode, versionName != null ? versionName : ""));
            }
        };
        mExecutor.execute(service -> service.getVersion(receiver),
                e -> this.handleException(e, result));
        return result;
    }

    /**
     * refresh the heartbeat informantion of the connection
     *
     * @param connectionId identifier of the connection
     *
     * @return async result of the refresh operation
     */
    public AsyncResult<Void> refreshHeartbeat(String connectionId) {
        Objects.requireNonNull(connectionId);
        Log.i(TAG, "refreshHeartbeat connectionId:%s", connectionId);
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // Like disconnect and confirmConnection, this call sends no token; the connection id alone
        // names the target.
        mExecutor.execute(service -> service.refreshHeartbeat(connectionId, receiver),
                e -> this.handleException(e, result));
        return result;
    }

    public AsyncResult<Void> registerConnectionListener(String serviceId, ServerConnectionOptions options, ServerConnectionListener listener) {
        Objects.requireNonNull(serviceId);
        Objects.requireNonNull(options);
        Objects.requireNonNull(listener);
        Log.i(TAG, "registerConnectionListener serviceId:%s, options:%s", serviceId, options);
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // Each call wraps the listener in a fresh ServerConnectionListenerImpl stub, sent along
        // with the token and this app's package name.
        mExecutor.execute(service -> service.registerConnectionListener(mToken, serviceId, mPackageName, options, new ServerConnectionListenerImpl(listener), receiver),
                e -> this.handleException(e, result));
        return result;
    }

    public synchronized void registerDeathRecipient(DeathRecipient recipient) {
        Objects.requireNonNull(recipient);
        WeakReference ref = new WeakReference(recipient);
        // Any entry whose referent is this same instance is removed first, leaving one entry per
        // recipient, so registering twice still gives one binderDied call.
        mWeakReferenceList.removeIf(reference -> reference.get() == recipient);
        mWeakReferenceList.add(ref);
    }

    /**
     * register discovery listener
     *
     * @param serviceId serviceId identify local service
     * @param listener  result listener
     * @return AsyncResult
     */
    public AsyncResult<Void> registerDiscoveryListener(String serviceId, DiscoveryListener listener) {
        Objects.requireNonNull(serviceId);
        Objects.requireNonNull(listener);
        Log.i(TAG, "registerDiscoveryListener serviceId:%s, listener:%s", serviceId, listener);
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // Picks the V2 registration call when the service manager reports device.DEVICE_INFO_V2,
        // and the legacy one otherwise; the feature is checked on every call, not cached.
        if (checkSupportDeviceInfoV2()) {
            mExecutor.execute(service -> service.registerDiscoveryListenerV2(mToken, serviceId, new DiscoveryListenerImpl(listener), receiver),
                    e -> this.handleException(e, result));
        } else {
            mExecutor.execute(service -> service.registerDiscoveryListener(mToken, serviceId, new DiscoveryListenerImpl(listener), receiver),
                    e -> this.handleException(e, result));
        }
        return result;
    }

    public AsyncResult<Void> registerEventListener(IntentFilter intentFilter, IEventListener eventListener) {
        Objects.requireNonNull(eventListener);
        Log.i(TAG, "registerEventListener filter:%s, listener=%s", intentFilter, eventListener);
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // Without the "event" feature the service is never called. The executor runs a lambda that
        // fails the result with -1 and "not support", and because this uses the single-argument
        // execute, no exception handler is attached. intentFilter is not null-checked, and
        // eventListener is passed on as the binder interface it already is, with no wrapper.
        if (checkSupportEvent()) {
            mExecutor.execute(service -> service.registerEventListener(mToken, intentFilter, eventListener, receiver),
                    e -> this.handleException(e, result));
        } else {
            mExecutor.execute(service -> result.error(-1, "not support"));
        }
        return result;
    }

    /**
     * register callbacks to receive data from a peer device
     *
     * @param connectionId the id of the connection
     * @param callback     function to invoke on receiving data from peer device
     * @return async result of the operation to register callback
     */
    public AsyncResult<Void> registerPayloadListener(String connectionId, PayloadListener callback) {
        Objects.requireNonNull(connectionId);
        Objects.requireNonNull(callback);
        Log.i(TAG, "registerPayloadListener serviceId:%s", connectionId);
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // Each call wraps the callback in a new PayloadListenerImpl stub bound to the given
        // connection id.
        mExecutor.execute(service -> service.registerPayloadListener(mToken, connectionId, new PayloadListenerImpl(callback), receiver),
                e -> this.handleException(e, result));
        return result;
    }

    /**
     * register a service
     *
     * @param markOne info for register
     * @return async result of the operation to register
     */
    public AsyncResult<RegisterServiceResultData> registerService(String markOne) {
        Objects.requireNonNull(markOne);
        Log.i(TAG, "registerService %s", markOne);
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // The RegisterServiceResultData value is unpacked from the "data" parcelable by
        // createResultReceiver; the cast from the raw AsyncResult is unchecked.
        mExecutor.execute(service -> service.RegisterService(mToken, markOne, mPackageName, receiver),
                e -> this.handleException(e, result));
        return result;
    }

    /**
     * send data to a remote device
     *
     * @param connectionId connection identifier to the remote device
     * @param payload      data to be send
     * @return async result
     */
    public AsyncResult<Void> sendPayload(String connectionId, byte[] payload, PayloadOptions options) {
        Objects.requireNonNull(connectionId);
        Objects.requireNonNull(payload);
        // options may be null, since only connectionId and payload are checked; the log records
        // only the payload length, never its bytes.
        Log.i(TAG, "sendPayload connectionId:%s, data.len:%s", connectionId, payload.length);
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        mExecutor.execute(service -> service.sendPayload(connectionId, payload, options, receiver),
                e -> this.handleException(e, result));
        return result;
    }

    /**
     * set advertising config
     *
     * @param configKey   configKey
     * @param configValue config
     * @return AsyncResult
     */
    public AsyncResult<Void> setAdvertisingConfig(int configKey, long configValue) {
        // No argument checks and no logging here; the key and value reach the service unchanged,
        // together with the token.
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        mExecutor.execute(service -> service.setAdvertisingConfig(mToken, configKey, configValue, receiver),
                e -> this.handleException(e, result));
        return result;
    }

    /**
     * set discovery config
     *
     * @param configKey   configKey
     * @param configValue config
     * @return AsyncResult
     */
    public AsyncResult<Void> setDiscoveryConfig(int configKey, long configValue) {
        // Same shape as setAdvertisingConfig, but sent to the discovery config entry point.
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        mExecutor.execute(service -> service.setDiscoveryConfig(mToken, configKey, configValue, receiver),
                e -> this.handleException(e, result));
        return result;
    }

    /**
     * set the heart beat mode of the specified connection
     *
     * @param connectionId
     * @param heartbeatMode
     * @return AsyncResult
     */
    public AsyncResult<Void> setHeartbeatMode(String connectionId, HeartbeatMode heartbeatMode) {
        Objects.requireNonNull(connectionId);
        Objects.requireNonNull(heartbeatMode);
        Log.i(TAG, "setHeartbeatMode connectionId:%s, heartbeatMode:%s", connectionId, heartbeatMode.getType());
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // Only the integer from getType() crosses to the service, not the HeartbeatMode object.
        mExecutor.execute(service -> service.setHeartbeatMode(connectionId, heartbeatMode.getType(), receiver),
                e -> this.handleException(e, result));
        return result;
    }

    /**
     * start advertising
     *
     * @param markOne local service connection info
     * @param options advertising options
     * @param data    advertising data to be send
     * @return async result
     */
    public AsyncResult<AdvertisingResultData> startAdvertising(String markOne, StartAdvertisingOptions options, byte[] data, byte[] extendData) {
        Objects.requireNonNull(markOne);
        Objects.requireNonNull(options);
        // data and extendData are optional: a null array is logged as length 0 and passed to the
        // service as null.
        Log.i(TAG, "startAdvertising serviceId:%s, options:%s, data.len:%s, extend.len:%s, version:%s",
                markOne, options, data != null ? data.length : 0, extendData != null ? extendData.length : 0, NetBusUtils.getVersionName());
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        mExecutor.execute(service -> service.startAdvertising(mToken, markOne, mPackageName, options, data, extendData, receiver),
                e -> this.handleException(e, result));
        return result;
    }

    /**
     * start connection server
     *
     * @param serviceId local service connection info
     * @param mediumType medium type
     * @return async result
     */
    public AsyncResult<Void> startConnectionServer(String serviceId, int mediumType) {
        Objects.requireNonNull(serviceId);
        Log.i(TAG, "startConnectionServer serviceId:%s, mediumType:%s", serviceId, mediumType);
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // mediumType goes to the service as a raw int with no range check; stopConnectionServer
        // takes the same pair of values.
        mExecutor.execute(service -> service.startConnectionServer(mToken, serviceId, mediumType, receiver),
                e -> this.handleException(e, result));
        return result;
    }

    /**
     * start discovery
     *
     * @param markOne local service connection info
     * @param options discovery options
     * @return async result
     */
    public AsyncResult<DiscoveryResultData> startDiscovery(String markOne, StartDiscoveryOptions options) {
        Objects.requireNonNull(markOne);
        Objects.requireNonNull(options);
        Log.i(TAG, "startDiscovery serviceId:%s, options:%s, version:%s", markOne, options, NetBusUtils.getVersionName());
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // Sends the token together with this app's package name and the caller's options
        // unchanged.
        mExecutor.execute(service -> service.startDiscovery(mToken, markOne, mPackageName, options, receiver),
                e -> this.handleException(e, result));
        return result;
    }

    /**
     * stop advertising
     *
     * @param markOne serviceId
     * @param options stop advertising options
     * @return AsyncResult<AdvertisingResultData>
     */
    public AsyncResult<AdvertisingResultData> stopAdvertising(String markOne, StopAdvertisingOptions options) {
        Objects.requireNonNull(markOne);
        Objects.requireNonNull(options);
        Log.i(TAG, "stopAdvertising serviceId:%s, options:%s, version:%s", markOne, options, NetBusUtils.getVersionName());
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // The stop call carries the package name, which stopDiscovery does not send.
        mExecutor.execute(service -> service.stopAdvertising(mToken, markOne, mPackageName, options, receiver),
                e -> this.handleException(e, result));
        return result;
    }

    /**
     * stop connection server
     *
     * @param serviceId local service connection info
     * @return async result
     */
    public AsyncResult<Void> stopConnectionServer(String serviceId, int mediumType) {
        Objects.requireNonNull(serviceId);
        Log.i(TAG, "stopConnectionServer serviceId:%s, mediumType:%s", serviceId, mediumType);
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        mExecutor.execute(service -> service.stopConnectionServer(mToken, serviceId, mediumType, receiver),
                e -> this.handleException(e, result));
        return result;
    }

    public AsyncResult<DiscoveryResultData> stopDiscovery(String markOne, StopDiscoveryOptions options) {
        Objects.requireNonNull(markOne);
        Objects.requireNonNull(options);
        Log.i(TAG, "stopDiscovery serviceId:%s, options:%s", markOne, options);
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // Unlike startDiscovery, this call sends only the token, the id and the options, without
        // the package name.
        mExecutor.execute(service -> service.stopDiscovery(mToken, markOne, options, receiver),
                e -> this.handleException(e, result));
        return result;
    }

    public void track(String eventName, Bundle extra) {
        Objects.requireNonNull(eventName);
        Objects.requireNonNull(extra);
        Log.d(TAG, "report track, eventName = %s", eventName);
        // When the service manager lacks report.SUPPORT_SDK_REPORT, the report is dropped and an
        // error is logged; the feature is checked on every call.
        if (!ContinuityServiceManager.getServiceManager(mContext).hasFeature("report.SUPPORT_SDK_REPORT")) {
            Log.e(TAG, "not support sdk report");
            return;
        }
        // Fire-and-forget: no receiver and no exception handler, so the caller gets no signal of
        // success or failure.
        mExecutor.execute(service -> service.track(eventName, extra));
    }

    public void unbindService() {
        // Delegates to the executor; the singleton stays in place, so later calls still go through
        // this same mExecutor.
        mExecutor.unbindService();
    }

    public AsyncResult<Void> unregisterConnectionListener(String serviceId, ServerConnectionListener listener) {
        Objects.requireNonNull(serviceId);
        Objects.requireNonNull(listener);
        Log.i(TAG, "unregisterConnectionListener serviceId:%s", serviceId);
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // The manager keeps no record of stubs made at registration; this call wraps the listener
        // in a new ServerConnectionListenerImpl.
        mExecutor.execute(service -> service.unregisterConnectionListener(mToken, serviceId, new ServerConnectionListenerImpl(listener), receiver),
                e -> this.handleException(e, result));
        return result;
    }

    public synchronized void unregisterDeathRecipient(DeathRecipient recipient) {
        Objects.requireNonNull(recipient);
        // Matches by referent identity, the same test registerDeathRecipient uses to avoid
        // duplicates; an unknown recipient leaves the list unchanged.
        mWeakReferenceList.removeIf(reference -> reference.get() == recipient);
    }


    /**
     * unregister discovery listener
     *
     * @param serviceId serviceId identify local service
     * @param listener  result listener
     * @return AsyncResult
     */
    public AsyncResult<Void> unregisterDiscoveryListener(String serviceId, DiscoveryListener listener) {
        Objects.requireNonNull(serviceId);
        Objects.requireNonNull(listener);
        Log.i(TAG, "unregisterDiscoveryListener serviceId:%s, listener:%s", serviceId, listener);
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // This follows the same V1/V2 split as registerDiscoveryListener, and both read
        // device.DEVICE_INFO_V2 at call time.
        if (checkSupportDeviceInfoV2()) {
            mExecutor.execute(service -> service.unregisterDiscoveryListenerV2(mToken, serviceId, new DiscoveryListenerImpl(listener), receiver),
                    e -> this.handleException(e, result));
        } else {
            mExecutor.execute(service -> service.unregisterDiscoveryListener(mToken, serviceId, new DiscoveryListenerImpl(listener), receiver),
                    e -> this.handleException(e, result));
        }
        return result;
    }

    public AsyncResult<Void> unregisterEventListener(IEventListener eventListener) {
        Objects.requireNonNull(eventListener);
        Log.i(TAG, "unregisterEventListener listener=%s", eventListener);
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // Mirrors registerEventListener, including the local -1 "not support" failure when the
        // event feature is absent.
        if (checkSupportEvent()) {
            mExecutor.execute(service -> service.unregisterEventListener(mToken, eventListener, receiver),
                    e -> this.handleException(e, result));
        } else {
            mExecutor.execute(service -> result.error(-1, "not support"));
        }
        return result;
    }

    public AsyncResult<Void> unregisterPayloadListener(String serviceId, PayloadListener listener) {
        Objects.requireNonNull(serviceId);
        Objects.requireNonNull(listener);
        Log.i(TAG, "unregisterPayloadListener serviceId:%s", serviceId);
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // Same wrapping as registerPayloadListener; the first argument goes to the service exactly
        // as given.
        mExecutor.execute(service -> service.unregisterPayloadListener(mToken, serviceId, new PayloadListenerImpl(listener), receiver),
                e -> this.handleException(e, result));
        return result;
    }


    private boolean checkSupportDeviceInfoV2() {
        // Queried fresh on each call; this class caches no feature answers.
        return ContinuityServiceManager.getServiceManager(mContext).hasFeature("device.DEVICE_INFO_V2");
    }

    private boolean checkSupportEvent() {
        return ContinuityServiceManager.getServiceManager(mContext).hasFeature("event");
    }

    /**
     * connect remote service
     *
     * @param address     link address
     * @param serviceId   serviceId for identify local module
     * @param options     transport options
     * @param listener    result listener
     * @return AsyncResult
     */
    public AsyncResult<RequestConnectionResultData> requestConnection(LinkAddress address, String serviceId, ClientConnectionOptions options, ClientConnectionListener listener) {
        Objects.requireNonNull(address);
        Objects.requireNonNull(serviceId);
        Objects.requireNonNull(options);
        Objects.requireNonNull(listener);
        Log.i(TAG, "requestConnection address:%s, serviceId:%s, options:%s", address.toString(), serviceId, options);
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // This overload sends neither the token nor the package name, unlike the device-id
        // overload below.
        mExecutor.execute(service -> service.requestConnectionbyAddress(address, serviceId, options, new ClientConnectionListenerImpl(listener), receiver),
                e -> this.handleException(e, result));
        return result;
    }

    /**
     * connect remote service
     *
     * @param deviceId    remote device id
     * @param serviceId   serviceId for identify local module
     * @param options     transport options
     * @param listener    result listener
     * @return AsyncResult
     */
    public AsyncResult<RequestConnectionResultData> requestConnection(String deviceId, String serviceId, ClientConnectionOptions options, ClientConnectionListener listener) {
        Objects.requireNonNull(deviceId);
        Objects.requireNonNull(serviceId);
        Objects.requireNonNull(options);
        Objects.requireNonNull(listener);
        Log.i(TAG, "requestConnection deviceId:%s, serviceId:%s, options:%s", deviceId, serviceId, options);
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // Sends this app's package name along with the device id; the listener gets a new
        // ClientConnectionListenerImpl for each request.
        mExecutor.execute(service -> service.requestConnection(deviceId, serviceId, mPackageName, options, new ClientConnectionListenerImpl(listener), receiver),
                e -> this.handleException(e, result));
        return result;
    }

    /**
     * start advertising
     *
     * @param markOne local service connection info
     * @param options advertising options
     * @param data    advertising data to be send
     * @return async result
     */
    public AsyncResult<AdvertisingResultData> startAdvertising(String markOne, StartAdvertisingOptionsV2 options, byte[] data, byte[] extendData) {
        Objects.requireNonNull(markOne);
        Objects.requireNonNull(options);
        Log.i(TAG, "startAdvertising V2 serviceId:%s, options:%s, data.len:%s, extend.len:%s, version:%s",
                markOne, options, data != null ? data.length : 0, extendData != null ? extendData.length : 0, NetBusUtils.getVersionName());
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // When the service reports netbus.DISC_ADV_OPTION_V2, the V2 options go over intact.
        // Otherwise toStartAdvertisingOptions converts them to the legacy options type for the
        // older entry point.
        boolean isSupportV2 = ContinuityServiceManager.getServiceManager(mContext).hasFeature("netbus.DISC_ADV_OPTION_V2");
        if (isSupportV2) {
            mExecutor.execute(service -> service.startAdvertisingV2(mToken, markOne, mPackageName, options, data, extendData, receiver),
                    e -> this.handleException(e, result));
        } else {
            mExecutor.execute(service -> service.startAdvertising(mToken, markOne, mPackageName, options.toStartAdvertisingOptions(), data, extendData, receiver),
                    e -> this.handleException(e, result));
        }
        return result;
    }

    /**
     * start discovery
     *
     * @param markOne local service connection info
     * @param options discovery options
     * @return async result
     */
    public AsyncResult<DiscoveryResultData> startDiscovery(String markOne, StartDiscoveryOptionsV2 options) {
        Objects.requireNonNull(markOne);
        Objects.requireNonNull(options);
        Log.i(TAG, "startDiscovery V2 serviceId:%s, options:%s, version:%s", markOne, options, NetBusUtils.getVersionName());
        AsyncResult result = new AsyncResult();
        ResultReceiver receiver = createResultReceiver(result);
        // Same feature gate as the V2 startAdvertising overload, using toStartDiscoveryOptions for
        // the legacy conversion.
        boolean isSupportV2 = ContinuityServiceManager.getServiceManager(mContext).hasFeature("netbus.DISC_ADV_OPTION_V2");
        if (isSupportV2) {
            mExecutor.execute(service -> service.startDiscoveryV2(mToken, markOne, mPackageName, options, receiver),
                    e -> this.handleException(e, result));
        } else {
            mExecutor.execute(service -> service.startDiscovery(mToken, markOne, mPackageName, options.toStartDiscoveryOptions(), receiver),
                    e -> this.handleException(e, result));
        }
        return result;
    }

    /**
     * Every exception maps to code -1, so by code alone a caller cannot tell it apart from the
     * local "not support" failure. The message is null when the exception carries none.
     */
    private <T> void handleException(Exception e, AsyncResult<T> result) {
        Log.e(TAG, e.getMessage(), e, new Object[0]);
        result.error(-1, e.getMessage());
    }

    private void checkErrMsgMaps() {
        synchronized (this) {
            // Both tests run under the lock: a loaded map or an outstanding request returns at
            // once, so at most one fetch is in flight.
            if (mErrMsgMaps != null) {
                return;
            }

            if (mIsUpdateErrMsgMaps) {
                return;
            }

            // Set before the request is issued so that a concurrent getErrMsg sees it and does not
            // start another.
            mIsUpdateErrMsgMaps = true;

            // getErrMsgMaps runs while this lock is held. Its reply handlers take the same lock,
            // so a reply arriving on another thread waits until this method returns.
            getErrMsgMaps();
        }
    }

    /**
     * Asynchronously replaces mErrMsgMaps from the service's reply; the method neither returns the
     * map nor waits for it.
     */
    private void getErrMsgMaps() {
        // The error handler only clears the in-flight flag, so an exception while reaching the
        // service produces no log line from here and the next getErrMsg call retries the fetch.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // A nonzero code leaves the map null and only clears the flag, so the next
                // getErrMsg starts a new request.
                if (resultCode != 0) {
                    synchronized (NetBusManager.this) {
                        mIsUpdateErrMsgMaps = false;
                    }
                    return;
                }

                synchronized (NetBusManager.this) {
                    mIsUpdateErrMsgMaps = false;
                    // The map is presized to the Bundle's entry count. Keys are error codes
                    // written as decimal strings and parsed with Integer.valueOf, so key "3" with
                    // message "timeout" becomes entry 3 mapped to "timeout".
                    mErrMsgMaps = new HashMap<>(resultData.size());
                    for (String errCode : resultData.keySet()) {
                        mErrMsgMaps.put(Integer.valueOf(errCode), resultData.getString(errCode));
                    }
                }
            }
        };

        mExecutor.execute(service -> service.getErrMsgMaps(receiver), e -> {
            synchronized (NetBusManager.this) {
                mIsUpdateErrMsgMaps = false;
            }
        });
    }

    /**
     * Builds the receiver used by most public methods. Passing a null Handler to ResultReceiver
     * makes onReceiveResult run directly on the thread that delivers the reply, not on a Looper.
     */
    private <T> ResultReceiver createResultReceiver(AsyncResult<T> result) {
        // name of the public API method that requested this receiver, used in the result log
        String callerName = new Throwable().getStackTrace()[1].getMethodName();
        return new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Set before getParcelable so the Bundle can unparcel the SDK's own result
                // classes, such as DiscoveryResultData, with this class's loader.
                resultData.setClassLoader(this.getClass().getClassLoader());
                Log.i(TAG, "%s result code:%s, message:%s, data:%s", callerName, resultCode,
                        resultData.getString("message"), resultData.getParcelable("data"));
                // Code 0 completes the result with the "data" parcelable, which reads as null when
                // the key is absent. Any other code passes the service's code and "message" to
                // error and then logs versions for diagnosis.
                if (resultCode == 0) {
                    result.success(resultData.getParcelable("data"));
                } else {
                    result.error(resultCode, resultData.getString("message"));
                    printVersion();
                }
            }
        };
    }

    private void printVersion() {
        // Purely diagnostic: without debug logging, failures log no version lines and
        // mServiceVersion is never filled.
        if (!Log.isDebug()) {
            return;
        }
        Log.i(TAG, "sdk versionCode:%s, versionName:%s", NetBusUtils.getVersionCode(mContext),
                NetBusUtils.getVersionName());
        RuntimeVersion version;
        // Reads the cache under the lock and logs outside it; until the first reply is stored,
        // every failed call issues its own getVersion request.
        synchronized (this) {
            version = mServiceVersion;
        }
        if (version != null) {
            Log.i(TAG, String.format("service versionCode:%s, versionName:%s",
                    version.getVersionCode(), version.getVersionName()));
        } else {
            ResultReceiver receiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    int versionCode = resultData.getInt("versionCode");
                    String versionName = resultData.getString("versionName");
                    Log.i(TAG, String.format("service versionCode:%s, versionName:%s", versionCode,
                            versionName));
                    synchronized (NetBusManager.this) {
                        // Stored under the manager's lock because this runs on the reply thread
                        // while printVersion reads the field elsewhere.
                        mServiceVersion = new RuntimeVersion(versionCode, versionName != null ? versionName : "");
                    }
                }
            };
            // Failures to reach the service are ignored here, which leaves the cache null so a
            // later failed call tries again.
            mExecutor.execute(service -> service.getVersion(receiver), e -> {
            });
        }
    }

    /**
     * Registered as the executor's death callback in the constructor; it runs under the instance
     * lock.
     */
    private synchronized void binderDied() {
        // Iterates over a copy because a recipient may call registerDeathRecipient or
        // unregisterDeathRecipient from its callback. The lock is reentrant on this thread, so
        // without the copy those calls would modify the list during iteration.
        for (WeakReference<DeathRecipient> recipientRef : (new ArrayList<>(mWeakReferenceList))) {
            if (recipientRef == null) {
                continue;
            }

            DeathRecipient recipient = recipientRef.get();
            // Recipients that have already been garbage-collected are skipped without being
            // removed.
            if (recipient == null) {
                continue;
            }

            recipient.binderDied();
        }
    }

    /**
     * Binder stub the service calls back into. Each callback is logged, then passed as a Runnable
     * to mListener.execute, which invokes the matching DiscoveryListener method.
     */
    public static class DiscoveryListenerImpl extends IDiscoveryListener.Stub {
        final DiscoveryListener mListener;

        public DiscoveryListenerImpl(DiscoveryListener listener) {
            this.mListener = listener;
        }

        @Override
        public boolean hasFeature(String feature) {
            // Lets the service ask which features this SDK build has; a null name is answered
            // false rather than looked up in the feature set.
            if (feature == null) {
                return false;
            }

            return VersionFeatureHelper.getSdkFeatures().contains(feature);
        }

        @Override
        public void onDeviceFound(String serviceId, DeviceInfo deviceInfo) {
            Log.i(TAG, "IDiscoveryListener.onDeviceFound serviceId:%s, info:%s", serviceId, deviceInfo);
            mListener.execute(() -> mListener.onDeviceFound(serviceId, deviceInfo));
        }

        @Override
        public void onDeviceFoundV2(String serviceId, DeviceInfoV2 deviceInfo) {
            Log.i(TAG, "IDiscoveryListener.onDeviceFoundV2 serviceId:%s, info:%s", serviceId, deviceInfo);
            mListener.execute(() -> mListener.onDeviceFound(serviceId, deviceInfo));
        }

        @Override
        public void onDeviceInfoChanged(String serviceId, int changeMask, DeviceInfo deviceInfo) {
            Log.i(TAG, "IDiscoveryListener.onDeviceInfoChanged serviceId:%s, changeMask:%s, info:%s",
                    serviceId, changeMask, deviceInfo);
            mListener.execute(() -> mListener.onDeviceInfoChanged(serviceId, changeMask, deviceInfo));
        }

        @Override
        public void onDeviceInfoChangedV2(String serviceId, int changeMask, DeviceInfoV2 deviceInfo) {
            Log.i(TAG, "IDiscoveryListener.onDeviceInfoChangedV2 serviceId:%s, changeMask:%s, info:%s",
                    serviceId, changeMask, deviceInfo);
            mListener.execute(() -> mListener.onDeviceInfoChanged(serviceId, changeMask, deviceInfo));
        }

        @Override
        public void onDeviceLost(String serviceId, DeviceInfo deviceInfo) {
            Log.i(TAG, "IDiscoveryListener.onDeviceLost serviceId:%s, info:%s", serviceId, deviceInfo);
            mListener.execute(() -> mListener.onDeviceLost(serviceId, deviceInfo));
        }

        @Override
        public void onDeviceLostV2(String serviceId, DeviceInfoV2 deviceInfo) {
            Log.i(TAG, "IDiscoveryListener.onDeviceLostV2 serviceId:%s, info:%s", serviceId, deviceInfo);
            mListener.execute(() -> mListener.onDeviceLost(serviceId, deviceInfo));
        }

        @Override
        public void onDevicePositionChanged(String serviceId, String deviceId, DevicePositionInfo info) {
            // info is dereferenced for the log before forwarding, so a null info throws here and
            // the listener is not called.
            Log.i(TAG, "IDiscoveryListener.onDevicePositionChanged serviceId:%s, deviceId:%s, info: %s", serviceId, deviceId, info.toString());
            mListener.execute(() -> mListener.onDevicePositionChanged(serviceId, deviceId, info));
        }

        @Override
        public void onReceiveData(String serviceId, String deviceId, DiscoveryData data) {
            // Logs the lengths of the data and extendData arrays, using -1 when either is null;
            // data itself must be non-null.
            Log.i(TAG, "IDiscoveryListener.onReceiveData serviceId:%s, deviceId:%s, mediumType:%s," +
                            " data.len:%s, extendData.len:%s", serviceId, deviceId, data.getMediumType(),
                    data.getData() != null ? data.getData().length : -1,
                    data.getExtendData() != null ? data.getExtendData().length : -1);
            mListener.execute(() -> mListener.onReceiveData(serviceId, deviceId, data));
        }
    }

    /**
     * Relays confirm, connect, connect-failure, disconnect and server-status events from the
     * service to a ServerConnectionListener, each through mListener.execute.
     */
    public static class ServerConnectionListenerImpl extends IServerConnectionListener.Stub {
        final ServerConnectionListener mListener;

        public ServerConnectionListenerImpl(ServerConnectionListener listener) {
            this.mListener = listener;
        }

        @Override
        public void onConfirmRequired(String deviceId, String serviceId, ConnectionInfo confirmInfo) {
            Log.i(TAG, "IServerConnectionListener.onConfirmRequired deviceId:%s, serviceId:%s, info:%s", deviceId, serviceId, confirmInfo);
            mListener.execute(() -> mListener.onConfirmRequired(deviceId, serviceId, confirmInfo));
        }

        @Override
        public void onConnectFailed(String deviceId, String serviceId, String connectionId, int errorCode, ConnectionUserInfo userInfo) {
            Log.i(TAG, "IClientConnectionListener.onConnectFailed deviceId:%s, serviceId:%s, connectionId:%s," +
                            " errorCode:%s, userInfo:%s", deviceId, serviceId, connectionId, errorCode, userInfo);
            mListener.execute(() -> mListener.onConnectFailed(deviceId, serviceId, connectionId, errorCode, userInfo));
        }

        @Override
        public void onConnected(String deviceId, String serviceId, ConnectionInfo info) {
            Log.i(TAG, "IServerConnectionListener.onConnected deviceId:%s, serviceId:%s, info:%s", deviceId, serviceId, info);
            mListener.execute(() -> mListener.onConnected(deviceId, serviceId, info));
        }

        @Override
        public void onDisconnected(String deviceId, String serviceId, DisconnectionInfo info) {
            Log.i(TAG, "IServerConnectionListener.onDisconnected deviceId:%s, serviceId:%s, info:%s", deviceId, serviceId, info);
            mListener.execute(() -> mListener.onDisconnected(deviceId, serviceId, info));
        }

        @Override
        public void onServerStatusChanged(String serviceId, int mediumType, int status) {
            Log.i(TAG, "IServerConnectionListener.onServerStatusChanged serviceId:%s, mediumType:%s, status:%s", serviceId, mediumType, status);
            // mediumType and status arrive as raw ints from the service and are passed on
            // unchanged.
            mListener.execute(() -> mListener.onServerStatusChanged(serviceId, mediumType, status));
        }
    }

    public static class PayloadListenerImpl extends IPayloadListener.Stub {

        final PayloadListener mListener;

        public PayloadListenerImpl(PayloadListener listener) {
            this.mListener = listener;
        }

        @Override
        public void onReceivePayload(String connectionId, byte[] payload) {
            // payload.length is read for the log, so a null payload throws before reaching the
            // listener; the same array reference is handed on.
            Log.i(TAG, "IPayloadListener.onReceivePayload connectionId:%s, data.len:%s",
                    connectionId, payload.length);
            mListener.execute(() -> mListener.onReceivePayload(connectionId, payload));
        }
    }

    /**
     * Wraps the ClientConnectionListener given to either requestConnection overload; a new
     * instance is created for every request.
     */
    public static class ClientConnectionListenerImpl extends IClientConnectionListener.Stub {
        final ClientConnectionListener mListener;

        public ClientConnectionListenerImpl(ClientConnectionListener listener) {
            this.mListener = listener;
        }

        @Override
        public void onConfirmRequired(String deviceId, String serviceId, ConnectionInfo confirmInfo) {
            Log.i(TAG, "IClientConnectionListener.onConfirmRequired deviceId:%s, serviceId:%s, info:%s", deviceId, serviceId, confirmInfo);
            mListener.execute(() -> mListener.onConfirmRequired(deviceId, serviceId, confirmInfo));
        }

        @Override
        public void onConnectFailed(String deviceId, String serviceId, String connectionId, int errorCode, ConnectionUserInfo userInfo) {
            Log.i(TAG, "IClientConnectionListener.onConnectFailed deviceId:%s, serviceId:%s, " +
                            "connectionId:%s, errorCode:%s, errorMessage:%s", deviceId, serviceId,
                    connectionId, errorCode, userInfo);
            mListener.execute(() -> mListener.onConnectFailed(deviceId, serviceId, connectionId, errorCode, userInfo));
        }

        @Override
        public void onConnected(String deviceId, String serviceId, ConnectionInfo info) {
            Log.i(TAG, "IClientConnectionListener.onConnected deviceId:%s, serviceId:%s, info:%s", deviceId, serviceId, info);
            mListener.execute(() -> mListener.onConnected(deviceId, serviceId, info));
        }

        @Override
        public void onDisconnected(String deviceId, String serviceId, DisconnectionInfo info) {
            Log.i(TAG, "IClientConnectionListener.onDisconnected deviceId:%s, serviceId:%s, info:%s", deviceId, serviceId, info);
            mListener.execute(() -> mListener.onDisconnected(deviceId, serviceId, info));
        }
    }

    /**
     * A WeakReference whose equality compares referents by identity instead of comparing the
     * reference objects, so two wrappers around the same object are equal.
     */
    public static final class MyWeakReference<T> extends WeakReference<T> {
        public MyWeakReference(T referent) {
            super(referent);
        }

        @Override
        public boolean equals(Object obj) {
            // Only another MyWeakReference can be equal; a plain WeakReference to the same object
            // is not.
            if (!(obj instanceof NetBusManager.MyWeakReference)) {
                return false;
            }

            MyWeakReference<T> ref = (MyWeakReference<T>) obj;
            // Two cleared references both return null and therefore compare equal.
            return ref.get() == get();
        }

        @Override
        public int hashCode() {
            // consistent with equals, which compares referents by identity
            return System.identityHashCode(get());
        }
    }
}
