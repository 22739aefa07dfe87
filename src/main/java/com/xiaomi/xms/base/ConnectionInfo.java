/*
 * Tracks one client Connection's link to a remote XMS service: it holds the reflected AIDL
 * interface data sent to the core when a service is requested, receives connection states through
 * StateCallback, and reports progress, errors and success back to the Connection. State updates
 * and binder death arrive on binder threads and are posted to the main thread before
 * ConnectionInfo's callbacks run. On success the service binder is wrapped in a dynamic proxy
 * whose BinderCallHandler times and reports interface calls other than equals, hashCode, toString
 * and asBinder. disconnect() unlinks the binder and drops the service and Connection, after which
 * callbacks no longer reach the client.
 */
package com.xiaomi.xms.base;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.xiaomi.xms.core.IXmsService;
import com.xiaomi.xms.core.IXmsServiceCallback;
import com.xiaomi.xms.core.StateBundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import app.util2.MiShareLogger;

public class ConnectionInfo {

    private static final String TAG = "ConnectionInfo";

    /**
     * Per-service handle from the core, set by setXmsService before bind(); while non-null it
     * receives tracking events and is asked to handle method exceptions.
     */
    private volatile IXmsService service;

    /**
     * Raw binder delivered in the connected state; kept so disconnect() can unlink the death
     * recipient and isAvailable() can ping it.
     */
    private volatile IBinder sourceBinder;

    /**
     * Set true only by onConnectSuccess and false by disconnect; isAvailable() requires it.
     */
    private volatile boolean connected;

    private final Class interfaceClass;

    private final String serviceName;

    /**
     * Static asInterface method of the interface's Stub, invoked with a null receiver to turn the
     * raw binder into a typed interface; isInterfaceAvailable() requires it to be non-null.
     */
    private final Method asInterfaceMethod;

    private final int interfaceMethodCount;

    private final IXmsServiceCallback callback;

    private final IBinder.DeathRecipient deathRecipient;

    private final boolean needShowProgressNotification;

    private final boolean needShowJumpMarkDialog;

    private final boolean needUserConfirmationDialog;

    private volatile Connection connection;

    /**
     * Assigned from this object's identity hash only when the progress-notification flag is set;
     * otherwise it stays 0 and is not used.
     */
    private volatile int progressNotificationId;

    /**
     * Stamped by markConnectStart; onConnectSuccess subtracts it from the current time to report
     * connect_duration.
     */
    private volatile long connectStartTime;

    /**
     * Listener for the proxy around the connected service interface: it records a start time, logs
     * and reports each intercepted call as a tracking event, wraps returned IInterface objects the
     * same way, and on failure lets the XMS service decide whether the exception is swallowed.
     */
    private static class BinderCallHandler implements ObjectProxy.InvocationListener {

        /**
         * These pass straight through the proxy without timing or tracking.
         */
        private static final Set IGNORED_METHODS =
                new HashSet(Arrays.asList("equals", "hashCode", "toString",
                        "asBinder"));

        private final ConnectionInfo connectionInfo;

        /**
         * Thread-local because calls through one proxy can run on several binder threads at once;
         * each thread's afterInvoke reads the start time its own beforeInvoke stored.
         */
        private final ThreadLocal<Long> callStartTime = new ThreadLocal<>();

        BinderCallHandler(ConnectionInfo connectionInfo) {
            this.connectionInfo = connectionInfo;

            // Runs each time a service binder is proxied, but installs the default implementation
            // only when the interface class has none yet.
            ensureTransactionErrorProxy(connectionInfo.interfaceClass);
        }

        @Override
        public boolean shouldIntercept(Object source, Object proxy, Method method, Object[] args) {
            return !IGNORED_METHODS.contains(method.getName());
        }

        @Override
        public void beforeInvoke(Object source, Object proxy, Method method, Object[] args) {
            callStartTime.set(System.currentTimeMillis());
        }

        @Override
        public Object afterInvoke(Object source, Object proxy, Method method, Object[] args,
                                  Object result) {

            MiShareLogger.debug(TAG, "binder call invoke success source: "
                    + source + ", method: " + method + ", args: "
                    + Arrays.toString(args) + ", result: " + result
                    + ", serviceName: " + connectionInfo.serviceName);

            // A returned IInterface, such as a nested callback or sub-service, is proxied with
            // this same handler so its calls are timed and tracked too; non-interface results and
            // a failed proxy creation keep the original value.
            Object tryResult = tryCreateResultProxy(result);
            if (tryResult != null) {
                result = tryResult;
            }

            Map params = new HashMap();
            params.put("task_type", "xms_service_interface_method_call");
            params.put("task_result", "success");
            params.put("interface_method", method.toString());
            // Clamped at 0 so a wall-clock change during the call cannot yield a negative
            // duration.
            params.put("method_call_duration",
                    Math.max(0, System.currentTimeMillis() - callStartTime.get()));
            connectionInfo.trackEvent(params);

            return result;
        }

        @Override
        public boolean onInvokeException(Exception e, Object source, Object proxy,
                                         Method method, Object[] args) {

            MiShareLogger.warnWithThrowable(TAG, "binder call exception", e);

            boolean handled = false;
            // Before setXmsService has run there is nobody to ask, so the exception counts as
            // unhandled and ObjectProxy rethrows it to the caller.
            if (connectionInfo.service != null) {
                final Bundle bundle = new Bundle();
                bundle.putString("method", method == null ? "" : method.toString());
                bundle.putString("args", Arrays.toString(args));
                bundle.putSerializable("exception", e);
                // The service's verdict decides the outcome: true makes the proxy swallow the
                // exception and return its pending result, false, which is also the fallback given
                // to SafeExecutor, lets the target's exception reach the caller.
                handled = (boolean) SafeExecutor.call(
                        () -> connectionInfo.service.handleMethodException(bundle), false);
            }
            String errorMessage = null;
            // Reflection wraps the target's own exception, so its cause carries the meaningful
            // message.
            if (e instanceof InvocationTargetException) {
                errorMessage = "InvocationTargetException: " + e.getCause();
            } else {
                errorMessage = String.valueOf(e);
            }

            Map params = new HashMap();
            params.put("task_type", "xms_service_interface_method_call");
            params.put("task_result", "error");
            params.put("error_message", errorMessage);
            params.put("method_call_exception_handled", handled);
            connectionInfo.trackEvent(params);

            return handled;
        }

        private Object tryCreateResultProxy(Object result) {
            try {
                if (result instanceof IInterface) {
                    return ObjectProxy.createProxy(result, this);
                }
            } catch (Exception e) {
                MiShareLogger.warnWithThrowable(TAG, "tryCreateResultProxy error", e);
            }

            return result;
        }

        /**
         * AIDL-generated proxies fall back to the interface's default implementation when the
         * remote side does not recognise a transaction code. This installs one whose every call
         * fails: TransactionErrorHandler throws in beforeInvoke, ObjectProxy unwraps the
         * InvocationTargetException, and the caller receives a RemoteException instead of a quiet
         * default value.
         */
        private void ensureTransactionErrorProxy(Class interfaceClass) {
            if (AidlClassUtils.getDefaultImpl(interfaceClass) == null) {
                AidlClassUtils.applyDefaultImpl(interfaceClass,
                        ObjectProxy.createProxy(
                                AidlClassUtils.newDefaultInstance(interfaceClass),
                                new TransactionErrorHandler()));
            }
        }

        private static class TransactionErrorHandler implements ObjectProxy.InvocationListener {

            @Override
            public void beforeInvoke(Object source, Object proxy, Method method, Object[] args) {
                MiShareLogger.debug(TAG, "TransactionError source: "
                        + source + ", method: " + method + ", args: "
                        + Arrays.toString(args));
                // Wrapped in InvocationTargetException because ObjectProxy rethrows only the cause
                // of that type; any other exception would just be logged and the call would return
                // null.
                throw sneakyThrow(new InvocationTargetException(
                        new RemoteException("Transaction code was not understood.")));
            }

            // Throws a checked exception without declaring it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }

    /**
     * Binder callback handed to the core with each service request; it moves every state update to
     * the main thread and translates state codes into ConnectionInfo calls.
     */
    private static class StateCallback extends IXmsServiceCallback.Stub {

        private final ConnectionInfo info;

        private StateCallback(ConnectionInfo info) {
            this.info = info;
        }

        @Override
        public void onStateUpdate(final Bundle state) {
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    handleStateUpdate(state);
                }
            });
        }

        /**
         * Records the raw binder and links the death recipient before conversion, so a later death
         * reports -106; linkToDeath throws RemoteException if the binder is already dead, which
         * handleStateUpdate turns into -100.
         */
        private IInterface createProxy(IBinder sourceBinder) throws RemoteException,
                IllegalAccessException, InvocationTargetException {
            if (sourceBinder == null) {
                return null;
            }

            info.sourceBinder = sourceBinder;
            info.sourceBinder.linkToDeath(info.deathRecipient, 0);

            IInterface interfaceBinder =
                    (IInterface) info.asInterfaceMethod.invoke(null, info.sourceBinder);
            return (IInterface) ObjectProxy.createProxy(
                    interfaceBinder, new BinderCallHandler(info));
        }

        /**
         * Decodes the bundle through StateBundle and dispatches on its code: 3 progress, 1 service
         * binder, 0 error with install result, 2 user-confirmation intent; other codes are
         * ignored. A null bundle or any exception from decoding, reflection or proxying becomes
         * error -100.
         */
        private void handleStateUpdate(Bundle state) {
            try {
                if (state == null) {
                    onError(-100, "onStateUpdate stateBundle is null.", null);
                    return;
                }

                StateBundle stateBundle = new StateBundle(state);
                int stateCode = stateBundle.getStateCode();
                MiShareLogger.debug(TAG, "onStateUpdate stateCode: " + stateCode);

                switch (stateCode) {
                    case 3:
                        onProgress(stateBundle.getProgress());
                        break;

                    case 1:
                        handleServiceBinder(stateBundle.getBinder());
                        break;

                    case 0:
                        onError(stateBundle.getErrorCode(), stateBundle.getErrorMessage(),
                                stateBundle.getInstallResult());
                        break;

                    case 2:
                        onUserConfirmationIntent(stateBundle.getUserConfirmationIntent());
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                MiShareLogger.errorWithThrowable(TAG, "onStateUpdate error", e);
                onError(-100, "onStateUpdate errorMessage: " + e.getMessage(), null);
            }
        }

        private void onProgress(float progress) {
            info.onConnectProgress(progress);
        }

        private void onError(int errorCode, String errorMessage, Bundle installResult) {
            info.onConnectError(errorCode, errorMessage, installResult);
        }

        /**
         * Sends the core-supplied PendingIntent to bring up the confirmation UI; a missing intent
         * and a failed send both report -107.
         */
        private void onUserConfirmationIntent(PendingIntent userConfirmIntent) {
            if (userConfirmIntent == null) {
                info.onConnectError(
                        -107, "Showing user confirmation dialog is failed.", null);
                return;
            }

            try {
                userConfirmIntent.send();
            } catch (Exception e) {
                MiShareLogger.errorWithThrowable(TAG, "onUserConfirmationIntent intent send error", e);
                info.onConnectError(-107, "A exception on sending intent.", null);
            }
        }

        /**
         * A null binder and a proxy that could not be created both end as -105; otherwise the
         * proxied interface goes to onConnectSuccess.
         */
        private void handleServiceBinder(IBinder binder)
                throws RemoteException, IllegalAccessException, InvocationTargetException {
            IInterface serviceInterface = createProxy(binder);

            if (serviceInterface == null) {
                info.onConnectError(-105, "Proxy of xms service binder is null.", null);
                return;
            }

            info.onConnectSuccess(serviceInterface);
        }
    }

    /**
     * Derives the interface metadata from the Connection once, up front; isInterfaceAvailable()
     * later checks that serviceName and asInterfaceMethod came out non-null. Flag 1 is passed to
     * the core as need_show_user_confirmation_dialog, 2 enables the progress notification, and 4
     * launches the market activity on -102 or -108.
     */
    ConnectionInfo(Connection connection) {
        this.connection = connection;
        this.interfaceClass = AidlClassUtils.getServiceInterface(connection);
        this.serviceName = AidlClassUtils.getServiceName(interfaceClass);
        this.asInterfaceMethod = AidlClassUtils.getAsInterfaceMethod(interfaceClass);
        this.interfaceMethodCount = AidlClassUtils.getTransactionCount(interfaceClass);

        this.callback = new StateCallback(this);
        // Death is posted to the main thread so it is handled on the same thread as state updates.
        this.deathRecipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                postBinderDied();
            }
        };

        this.needShowProgressNotification = connection.hasFlag(2);
        this.needShowJumpMarkDialog = connection.hasFlag(4);
        this.needUserConfirmationDialog = connection.hasFlag(1);

        if (this.needShowProgressNotification) {
            this.progressNotificationId = this.hashCode();
        }
    }

    /**
     * Only codes -102 and -108 get a market link. The immutable PendingIntent opens
     * MarketLinks.MARKET_URI and is put into the bundle under pending_intent_jump_market;
     * onConnectError creates that bundle beforehand for these codes, so the Connection receives
     * the link with the error.
     */
    private void attachJumpMarkIntent(int errorCode, Bundle installResult) {
        if (errorCode != -102 && errorCode != -108) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(MarketLinks.MARKET_URI);
        PendingIntent jumpMarkIntent =
                PendingIntent.getActivity(XmsBase.getContext(),
                        0, intent, PendingIntent.FLAG_IMMUTABLE);

        final Bundle result = installResult == null ? new Bundle() : installResult;
        result.putParcelable("pending_intent_jump_market", jumpMarkIntent);

        if (this.needShowJumpMarkDialog) {
            TemporaryInvisibleActivity.start(XmsBase.getContext(), jumpMarkIntent);
        }
    }

    private void postBinderDied() {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                onBinderDied();
            }
        });
    }

    private void onBinderDied() {
        MiShareLogger.debug(TAG, "deathRecipient binderDied");
        onConnectError(-106, "XMS Service binder is died.", null);
    }

    boolean needUserConfirmation() {
        return needUserConfirmationDialog;
    }

    void markConnectStart() {
        this.connectStartTime = System.currentTimeMillis();
    }

    /**
     * connected is cleared first so isAvailable() turns false at once. Unlinking stops a later
     * death of the old binder from raising -106; unlinkToDeath throws if the recipient was never
     * linked, which is only logged. Dropping connection means later progress, error or success
     * callbacks no longer reach the client.
     */
    void disconnect() {
        MiShareLogger.debug(TAG, "disconnect object: " + this);

        connected = false;

        try {
            if (sourceBinder != null) {
                sourceBinder.unlinkToDeath(deathRecipient, 0);
                sourceBinder = null;
            }
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "disconnect error", e);
        }

        service = null;
        connection = null;
    }

    /**
     * Updates this object's own notification id, then forwards to the client if it is still
     * attached.
     */
    void onConnectProgress(float progress) {
        MiShareLogger.debug(TAG, "onConnectProgress object: " + this);

        if (needShowProgressNotification) {
            ProgressNotification.getInstance().showProgress(progressNotificationId, progress);
        }

        if (connection != null) {
            connection.notifyProgress(progress);
        }
    }

    /**
     * Tracks the error, cancels any progress notification, attaches the market link where it
     * applies, and dispatches to the Connection if still attached. Missing status, origin_code or
     * error_code keys in installResult are tracked as 0, the default of Bundle.getInt.
     */
    void onConnectError(int errorCode, String errorMessage, Bundle installResult) {
        MiShareLogger.debug(TAG, "onConnectError object:" + this
                + ", errorCode: " + errorCode
                + ", errorMessage: " + errorMessage);

        Map params = new HashMap();
        params.put("task_type", "xms_service_connect");
        params.put("task_result", "error");
        params.put("error_code", errorCode);
        params.put("error_message", errorMessage);
        if (installResult != null) {
            int installStatus = installResult.getInt("status");
            int installOriginCode = installResult.getInt("origin_code");
            int installErrorCode = installResult.getInt("error_code");
            params.put("install_status", installStatus);
            params.put("install_origin_code", installOriginCode);
            params.put("install_error_code", installErrorCode);
        }

        trackEvent(params);

        if (needShowProgressNotification) {
            ProgressNotification.getInstance().cancelNotification(progressNotificationId);
        }

        // Guarantees a bundle exists for the codes that get a market link, so the intent attached
        // below reaches the client.
        if (installResult == null && (errorCode == -102 || errorCode == -108)) {
            installResult = new Bundle();
        }
        attachJumpMarkIntent(errorCode, installResult);

        if (connection != null) {
            connection.dispatchError(errorCode, errorMessage, installResult);
        }
    }

    /**
     * connect_duration is only meaningful if markConnectStart ran first;
     * CoreServiceManager.innerConnect calls it before requesting the service.
     */
    void onConnectSuccess(IInterface serviceInterface) {
        MiShareLogger.debug(TAG, "onConnectSuccess object: " + this);
        connected = true;

        Map params = new HashMap();
        params.put("task_type", "xms_service_connect");
        params.put("task_result", "success");
        params.put("connect_duration",
                Math.max(0, System.currentTimeMillis() - connectStartTime));

        trackEvent(params);

        if (connection != null) {
            connection.attachService(serviceInterface);
        }
    }

    void setXmsService(IXmsService service) {
        this.service = service;
    }

    /**
     * Routes events through the per-service handle once it exists, and through the core tagged
     * with serviceName before that; failures are only logged so tracking never disturbs the
     * caller.
     */
    void trackEvent(Map params) {
        if (params == null) {
            MiShareLogger.debug(TAG, "track params is null.");
            return;
        }

        try {
            if (service != null) {
                this.service.trackEvent(params);
            } else {
                CoreServiceManager.getInstance().trackEvent(serviceName, params);
            }
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "track error", e);
        }
    }

    Connection getConnection() {
        return connection;
    }

    /**
     * Binary name of the generated Stub class, so a.b.IFoo becomes a.b.IFoo$Stub; sent to the core
     * as interface_class_name.
     */
    String getStubName() {
        return interfaceClass.getName() + "$Stub";
    }

    int getInterfaceMethodCount() {
        return interfaceMethodCount;
    }

    String getServiceName() {
        return serviceName;
    }

    IXmsService getXmsService() {
        return service;
    }

    IXmsServiceCallback getCallback() {
        return callback;
    }

    /**
     * Every condition must hold: connected flag set, the Connection reporting its binder alive, a
     * service handle present, and the service binder alive and answering pingBinder(), which is a
     * blocking IPC round trip.
     */
    boolean isAvailable() {
        return connected
                && connection != null && connection.isBinderAlive()
                && service != null
                && sourceBinder != null && sourceBinder.isBinderAlive() && sourceBinder.pingBinder();
    }

    boolean isInterfaceAvailable() {
        return serviceName != null && asInterfaceMethod != null;
    }

    @Override
    public String toString() {
        return "ConnectionInfo{" +
                "iInterfaceClass=" + interfaceClass +
                ", serviceName='" + serviceName + '\'' +
                ", asInterface=" + asInterfaceMethod +
                ", interfaceMethodCount=" + interfaceMethodCount +
                ", xmsServiceCallback=" + callback +
                ", deathRecipient=" + deathRecipient +
                ", needShowProgressNotification=" + needShowProgressNotification +
                ", needUserConfirmationDialog=" + needUserConfirmationDialog +
                ", needShowJumpMarkDialog=" + needShowJumpMarkDialog +
                ", connection=" + connection +
                ", progressNotificationId=" + progressNotificationId +
                ", xmsService=" + service +
                ", sourceBinder=" + sourceBinder +
                ", isConnected=" + connected +
                ", startConnectTime=" + connectStartTime +
                '}';
    }
}
