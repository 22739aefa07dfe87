/*
 * Client-side singleton that asks a bound device service for device lists, device details, link
 * addresses, position, QoS and service lists, and returns each answer as an AsyncResult. Every
 * public query creates an empty AsyncResult and wraps it in a ResultReceiver that parses the reply
 * Bundle's "result" entry on success or passes the code and "message" on failure. It then gives
 * the shared ServiceExecutor a call on the remote IDeviceService, usually with a handler that logs
 * an exception and reports code -1. The V2 queries first check a service feature and, when it is
 * absent, call the older query and wrap each DeviceInfo in a DeviceInfoV2.
 */
package com.xiaomi.continuity.netbus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.xiaomi.continuity.ContinuityServiceManager;
import com.xiaomi.continuity.netbus.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class DeviceManager {
    private static final String TAG = "NetBusDeviceManager";

    /**
     * Joined in the constructor with the package from NetBusUtils to form the explicit Intent that
     * the executor binds with.
     */
    private static final String DEVICE_SERVICE_CLASS_NAME = "com.xiaomi.continuity.netbus.service.DeviceService";

    /**
     * Calling app's package name, sent with the link-address and QoS requests.
     */
    private final String mPkg;

    /**
     * Single shared instance, created lazily inside the synchronized getInstance.
     */
    private static DeviceManager sInstance;

    private final Context mContext;

    /**
     * Built once in the constructor; every query and unbindService go through this one executor.
     */
    private final ServiceExecutor<IDeviceService> mExecutor;

    /**
     * Turns the success Bundle into the typed value handed to AsyncResult.success.
     */
    public interface ResultParser<T> {
        T parse(Bundle bundle);
    }

    private DeviceManager(Context context) {
        // The application context is kept for feature checks, while the executor below is given
        // the context exactly as passed in.
        mContext = context.getApplicationContext();
        Intent intent = new Intent();
        intent.setClassName(NetBusUtils.getServicePackageName(), DEVICE_SERVICE_CLASS_NAME);
        // Stub::asInterface turns the bound binder into an IDeviceService for the queued calls.
        mExecutor = new ServiceExecutor<>(context, intent, TAG,
                IDeviceService.Stub::asInterface, () -> {
        });
        mPkg = context.getPackageName();
    }

    /**
     * A null DeviceInfo maps to null; anything else is wrapped in a new DeviceInfoV2.
     */
    private DeviceInfoV2 ConvertToDeviceInfoV2(DeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            return new DeviceInfoV2(deviceInfo);
        }
        return null;
    }

    /**
     * A null list stays null; otherwise the result has the same size and order, with one
     * DeviceInfoV2 built per element.
     */
    private List<DeviceInfoV2> ConvertToDeviceInfoV2s(List<DeviceInfo> deviceInfoList) {
        if (deviceInfoList != null) {
            List<DeviceInfoV2> retList = new ArrayList<>(deviceInfoList.size());
            for (DeviceInfo deviceInfo: deviceInfoList) {
                retList.add(new DeviceInfoV2(deviceInfo));
            }
            return retList;
        }
        return null;
    }

    /**
     * Decides whether the V2 queries call the remote V2 methods or fall back to the older methods
     * plus local conversion.
     */
    private boolean checkSupportDeviceInfoV2() {
        return ContinuityServiceManager.getServiceManager(mContext)
                .hasFeature("device.DEVICE_INFO_V2");
    }

    /**
     * Gates getDevicePositionInfo.
     */
    private boolean checkSupportPostionInfo() {
        return ContinuityServiceManager.getServiceManager(mContext)
                .hasFeature("device.DEVICE_POSITION_INFO");
    }

    private static <T> ResultReceiver createResultReceiver(AsyncResult<T> asyncResult, ResultParser<T> parser) {
        // Stack index 1 is the method that called this helper, such as getDeviceInfo, and is used
        // only in the debug log line.
        String caller = new Throwable().getStackTrace()[1].getMethodName();
        // With a null handler the callback is not posted to a Looper; it runs on whichever thread
        // delivers the result.
        return new ResultReceiver(null) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // Setting this class loader lets parcelables such as DeviceInfo be unmarshalled
                // from the reply Bundle.
                resultData.setClassLoader(getClass().getClassLoader());
                // Code 0 means success, so "message" is read only on failure and success logs an
                // empty message.
                String message = resultCode == 0 ? "" : resultData.getString("message");
                Log.d(TAG, "%s result code:%s,message:%s", caller, resultCode, message);
                if (resultCode == 0) {
                    asyncResult.success(parser.parse(resultData));
                } else {
                    // Any nonzero code from the service is passed through unchanged together with
                    // its message.
                    asyncResult.error(resultCode, message);
                }
            }
        };
    }

    /**
     * Synchronized so concurrent first calls create one instance; the context given on later calls
     * is ignored.
     */
    public synchronized static DeviceManager getInstance(Context context) {
        Objects.requireNonNull(context);
        if (sInstance == null) {
            sInstance = new DeviceManager(context);
        }
        return sInstance;
    }

    /**
     * Failures reaching this handler are logged and reported with code -1 and the exception's
     * message.
     */
    private static <T> void handleException(Exception e, AsyncResult<T> asyncResult) {
        Log.e(TAG, e.getMessage(), e);
        asyncResult.error(-1, e.getMessage());
    }

    /**
     * The receiver's parser reads the parcelable list stored under "result".
     */
    public AsyncResult<List<DeviceInfo>> getAllDeviceList() {
        AsyncResult<List<DeviceInfo>> result = new AsyncResult<>();
        ResultReceiver receiver = createResultReceiver(result,
                bundle -> bundle.getParcelableArrayList("result"));

        mExecutor.execute((IDeviceService netBusService) ->
                netBusService.getAllDeviceList(receiver), (Exception e)
                -> handleException(e, result));
        return result;
    }

    public AsyncResult<List<DeviceInfoV2>> getAllDeviceListV2() {
        AsyncResult<List<DeviceInfoV2>> result = new AsyncResult<>();

        // One handler is shared by both branches below.
        ServiceExecutor.ExceptionHandler exceptionHandlerTmp = (Exception e)
                -> handleException(e, result);

        // With V2 support the service returns DeviceInfoV2 objects directly; without it, the older
        // list is converted.
        if (checkSupportDeviceInfoV2()) {
            ResultReceiver receiver = createResultReceiver(result,
                    bundle -> bundle.getParcelableArrayList("result"));

            mExecutor.execute((IDeviceService netBusService) ->
                    netBusService.getAllDeviceListV2(receiver), exceptionHandlerTmp);
        } else {
            // For example, a reply of three DeviceInfo entries reaches the caller as three
            // DeviceInfoV2 entries in the same order.
            ResultReceiver receiver = createResultReceiver(result,
                    bundle -> ConvertToDeviceInfoV2s(bundle.getParcelableArrayList("result")));

            mExecutor.execute((IDeviceService netBusService) ->
                    netBusService.getAllDeviceList(receiver), exceptionHandlerTmp);
        }
        return result;
    }

    public AsyncResult<DeviceInfo> getDeviceInfo(String deviceId) {
        // A null id fails at once with NullPointerException before anything is queued.
        Objects.requireNonNull(deviceId);
        AsyncResult<DeviceInfo> result = new AsyncResult<>();
        ResultReceiver receiver = createResultReceiver(result,
                bundle -> bundle.getParcelable("result"));

        mExecutor.execute((IDeviceService netBusService) -> netBusService.getDeviceInfo(deviceId,
                receiver), (Exception e) -> handleException(e, result));
        return result;
    }

    public AsyncResult<DeviceInfoV2> getDeviceInfoV2(String deviceId) {
        Objects.requireNonNull(deviceId);
        AsyncResult<DeviceInfoV2> result = new AsyncResult<>();
        ServiceExecutor.ExceptionHandler exceptionHandlerTmp = (Exception e)
                -> handleException(e, result);

        // Same fallback as getAllDeviceListV2, but for a single device, so a null reply stays
        // null.
        if (checkSupportDeviceInfoV2()) {
            ResultReceiver receiver = createResultReceiver(result,
                    bundle -> bundle.getParcelable("result"));

            mExecutor.execute((IDeviceService netBusService) ->
                    netBusService.getDeviceInfoV2(deviceId, receiver), exceptionHandlerTmp);
        } else {
            ResultReceiver receiver = createResultReceiver(result,
                    bundle -> ConvertToDeviceInfoV2(bundle.getParcelable("result")));

            mExecutor.execute((IDeviceService netBusService) ->
                    netBusService.getDeviceInfo(deviceId, receiver), exceptionHandlerTmp);
        }
        return result;
    }

    /**
     * The link type and the caller's package go to the service with the device id.
     */
    public AsyncResult<LinkAddress> getDeviceLinkAddress(String deviceId, int linkType) {
        Objects.requireNonNull(deviceId);
        AsyncResult<LinkAddress> result = new AsyncResult<>();
        ResultReceiver receiver = createResultReceiver(result,
                bundle -> bundle.getParcelable("result"));
        mExecutor.execute((IDeviceService netBusService) ->
                        netBusService.getDeviceLinkAddress(deviceId, linkType, mPkg, receiver),
                        (Exception e) -> handleException(e, result));
        return result;
    }

    public AsyncResult<List<LinkAddress>> getDeviceLinkAddressList(String deviceId) {
        Objects.requireNonNull(deviceId);
        AsyncResult<List<LinkAddress>> result = new AsyncResult<>();
        // Without this feature the result fails immediately with 1400001 and no service call is
        // queued.
        if (!ContinuityServiceManager.getServiceManager(mContext).hasFeature(
                "device.GET_LINK_ADDRESS_LIST")) {
            result.error(1400001, "api not support");
        } else {
            ResultReceiver receiver = createResultReceiver(result,
                    bundle -> bundle.getParcelableArrayList("result"));
            mExecutor.execute((IDeviceService netBusService) ->
                    netBusService.getDeviceLinkAddressList(deviceId, mPkg, receiver),
                    (Exception e) -> handleException(e, result));
        }
        return result;
    }

    public AsyncResult<List<DeviceInfo>> getDeviceList(String serviceId, DeviceFilter deviceFilter) {
        // The log runs before the null check, so a null serviceId is still logged before the
        // exception.
        Log.d(TAG, "getDeviceList() serviceId:" + serviceId + ", deviceFilter:" + deviceFilter);
        Objects.requireNonNull(serviceId);
        AsyncResult<List<DeviceInfo>> result = new AsyncResult<>();
        ResultReceiver receiver = createResultReceiver(result,
                bundle -> bundle.getParcelableArrayList("result"));
        mExecutor.execute((IDeviceService netBusService) -> netBusService.getDeviceList(serviceId,
                        deviceFilter, receiver),
                (Exception e) -> handleException(e, result));

        return result;
    }

    /**
     * Mirrors getDeviceList, with the same V2 feature fallback as getAllDeviceListV2.
     */
    public AsyncResult<List<DeviceInfoV2>> getDeviceListV2(String serviceId, DeviceFilter deviceFilter) {
        Log.d(TAG, "getDeviceListV2() serviceId:" + serviceId + ", deviceFilter:" + deviceFilter);
        Objects.requireNonNull(serviceId);
        AsyncResult<List<DeviceInfoV2>> result = new AsyncResult<>();
        ServiceExecutor.ExceptionHandler exceptionHandlerTmp = (Exception e)
                -> handleException(e, result);

        if (checkSupportDeviceInfoV2()) {
            ResultReceiver receiver = createResultReceiver(result,
                    bundle -> bundle.getParcelableArrayList("result"));

            mExecutor.execute((IDeviceService netBusService) -> netBusService.getDeviceListV2(
                    serviceId, deviceFilter, receiver), exceptionHandlerTmp);
        } else {
            ResultReceiver receiver = createResultReceiver(result,
                    bundle -> ConvertToDeviceInfoV2s(bundle.getParcelableArrayList("result")));

            mExecutor.execute((IDeviceService netBusService) -> netBusService.getDeviceList(
                    serviceId, deviceFilter, receiver), exceptionHandlerTmp);
        }
        return result;
    }

    public AsyncResult<DevicePositionInfo> getDevicePositionInfo(String deviceId, int posType) {
        AsyncResult<DevicePositionInfo> result = new AsyncResult<>();
        ResultReceiver receiver = createResultReceiver(result,
                bundle -> bundle.getParcelable("result"));

        // When position info is unsupported, the error is set from inside a task given to the
        // executor, so it arrives only when the executor runs it rather than immediately.
        if (checkSupportPostionInfo()) {
            mExecutor.execute((IDeviceService netBusService) ->
                            netBusService.getDevicePositionInfo(deviceId, posType, receiver),
                    (Exception e) -> handleException(e, result));
        } else {
            mExecutor.execute((IDeviceService netBusService) ->
                            result.error(-1, "not support"));
        }
        return result;
    }

    /**
     * The QoS type and the caller's package go to the service with the device id.
     */
    public AsyncResult<DeviceQosInfo> getDeviceQosInfo(String deviceId, int qosType) {
        Objects.requireNonNull(deviceId);
        AsyncResult<DeviceQosInfo> result = new AsyncResult<>();
        ResultReceiver receiver = createResultReceiver(result,
                bundle -> bundle.getParcelable("result"));

        mExecutor.execute((IDeviceService netBusService) ->
                        netBusService.getDeviceQosInfo(deviceId, qosType, mPkg, receiver),
                (Exception e) -> handleException(e, result));
        return result;
    }

    /**
     * Takes no argument; the service itself picks the local device.
     */
    public AsyncResult<DeviceInfo> getLocalDeviceInfo() {
        AsyncResult<DeviceInfo> result = new AsyncResult<>();
        ResultReceiver receiver = createResultReceiver(result,
                bundle -> bundle.getParcelable("result"));

        mExecutor.execute((IDeviceService netBusService) ->
                netBusService.getLocalDeviceInfo(receiver), (Exception e)
                -> handleException(e, result));
        return result;
    }

    /**
     * Falls back to getLocalDeviceInfo and converts its reply when the V2 feature is missing.
     */
    public AsyncResult<DeviceInfoV2> getLocalDeviceInfoV2() {
        AsyncResult<DeviceInfoV2> result = new AsyncResult<>();
        ServiceExecutor.ExceptionHandler exceptionHandlerTmp = (Exception e)
                -> handleException(e, result);
        if (checkSupportDeviceInfoV2()) {
            ResultReceiver receiver = createResultReceiver(result,
                    bundle -> bundle.getParcelable("result"));

            mExecutor.execute((IDeviceService netBusService) ->
                    netBusService.getLocalDeviceInfoV2(receiver), exceptionHandlerTmp);
        } else {
            ResultReceiver receiver = createResultReceiver(result,
                    bundle -> ConvertToDeviceInfoV2(bundle.getParcelable("result")));

            mExecutor.execute((IDeviceService netBusService) ->
                    netBusService.getLocalDeviceInfo(receiver), exceptionHandlerTmp);
        }
        return result;
    }

    /**
     * Like getDeviceLinkAddress but for the local device, so only the link type and package are
     * sent.
     */
    public AsyncResult<LinkAddress> getLocalDeviceLinkAddress(int linkType) {
        AsyncResult<LinkAddress> result = new AsyncResult<>();
        ResultReceiver receiver = createResultReceiver(result,
                bundle -> bundle.getParcelable("result"));
        mExecutor.execute((IDeviceService netBusService) ->
                        netBusService.getLocalDeviceLinkAddress(linkType, mPkg, receiver),
                        (Exception e) -> handleException(e, result));
        return result;
    }

    /**
     * The reply holds plain strings, so getStringArrayList reads it rather than a parcelable list.
     */
    public AsyncResult<List<String>> getServiceList(String deviceId) {
        Objects.requireNonNull(deviceId);
        AsyncResult<List<String>> result = new AsyncResult<>();
        ResultReceiver receiver = createResultReceiver(result,
                bundle -> bundle.getStringArrayList("result"));
        mExecutor.execute((IDeviceService netBusService) -> netBusService.getServiceList(deviceId,
                        receiver),
                (Exception e) -> handleException(e, result));
        return result;
    }

    /**
     * Releases the executor's binding; the singleton instance itself remains and keeps the same
     * executor.
     */
    public void unbindService() {
        mExecutor.unbindService();
    }
}
