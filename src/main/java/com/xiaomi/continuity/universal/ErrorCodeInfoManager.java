/*
 * Maps integer error codes to readable messages, caching a table fetched from the universal
 * feature service the first time one is needed. getErrMsg fills the cache through loadErrInfoMap
 * when it is empty, then falls back to NetBusManager and finally to a fixed placeholder text.
 * Loading registers serviceListener, which clears the cache when the service binder dies or
 * disconnects, so the next lookup fetches a fresh table. The clear runs on the main thread 200 ms
 * after the latest such event.
 */
package com.xiaomi.continuity.universal;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.continuity.ContinuityServiceListener;
import com.xiaomi.continuity.ContinuityServiceManager;
import com.xiaomi.continuity.netbus.NetBusManager;
import com.xiaomi.continuity.netbus.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class ErrorCodeInfoManager {

    private static final String TAG = "ErrorCodeInfo.Manager";
    private static final String ERROR_CODE_NOT_DEFINED = "error code isn't defined";
    /**
     * Guarded by its own monitor. An empty map means "not loaded", so a load that returned nothing
     * is tried again on the next lookup.
     */
    private static final Map<Integer, String> sErrorInfoMap = new HashMap<>();

    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    static Runnable getBinderDiedRunnable() {
        return mBinderRunnable;
    }

    /**
     * A single shared Runnable instance, so removeCallbacks can find and cancel a clear that is
     * still pending.
     */
    private static final Runnable mBinderRunnable = () -> binderDied();

    private static ContinuityServiceListener serviceListener = new ContinuityServiceListener() {
        @Override
        public void onBinderDied() {
            Handler handler = getMainHandler();
            Runnable runnable = getBinderDiedRunnable();
            handler.removeCallbacks(runnable);
            // Removing before posting collapses a burst of died or disconnected events into one
            // clear, run 200 ms after the latest event.
            handler.postDelayed(runnable, 200);
        }

        @Override
        public void onDisconnected(ContinuityServiceManager serviceManager) {
            Handler handler = getMainHandler();
            Runnable runnable = getBinderDiedRunnable();
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 200);
        }
    };

    private static void binderDied() {
        Log.d(TAG,"binderDied need notify ");
        synchronized (sErrorInfoMap) {
            sErrorInfoMap.clear();
        }
    }

    static Handler getMainHandler() {
        return mHandler;
    }

    public static String getErrMsg(Context context, int errorCode) {
        Log.d(TAG,"get error message, errorCode = " + errorCode);
        String errMsg = "";
        synchronized (sErrorInfoMap) {
            if (sErrorInfoMap.isEmpty()) {
                // loadErrInfoMap locks sErrorInfoMap again while this thread already holds it;
                // Java monitors are reentrant, so this does not deadlock.
                loadErrInfoMap(context);
            }
            errMsg = sErrorInfoMap.get(errorCode);
        }
        // A code missing from the cache, or an empty message for it, is looked up in NetBusManager
        // before falling back to ERROR_CODE_NOT_DEFINED.
        if (TextUtils.isEmpty(errMsg)) {
            errMsg = NetBusManager.getInstance(context).getErrMsg(errorCode);
            if (TextUtils.isEmpty(errMsg)) {
                errMsg = ERROR_CODE_NOT_DEFINED;
            }
        }
        return errMsg;
    }

    private static void loadErrInfoMap(Context context) {
        if (context == null) {
            Log.e(TAG,"load error info map, context == null!");
            return;
        }
        // The listener is removed before it is added, so reloading after each clear does not
        // register serviceListener a second time.
        UniversalFeatureManager.getInstance(context).removeServiceListener(serviceListener);
        UniversalFeatureManager.getInstance(context).addServiceListener(serviceListener);
        BaseBundle errMsgMap =  UniversalFeatureManager.getInstance(context).getErrMsgMap();
        synchronized (sErrorInfoMap) {
            for (String key : errMsgMap.keySet()) {
                // Bundle keys are decimal code strings, for example "1001" becomes 1001. A
                // non-numeric key throws NumberFormatException out of getErrMsg.
                sErrorInfoMap.put(Integer.valueOf(key), errMsgMap.getString(key));
            }
        }
        Log.d(TAG,"error info map size = " + sErrorInfoMap.size());
    }

}
