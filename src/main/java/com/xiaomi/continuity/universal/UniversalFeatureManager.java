/*
 * A process-wide singleton that wraps the binder interface of "universal_feature_manager_service",
 * looked up through ContinuityServiceManager. The handle is resolved when the instance is created
 * and resolved again lazily in getService whenever it is null, dead or not answering pings.
 * Listener add and remove calls are passed straight to ContinuityServiceManager, so callers can
 * learn when that binder goes away.
 */
package com.xiaomi.continuity.universal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.xiaomi.continuity.ContinuityServiceListener;
import com.xiaomi.continuity.ContinuityServiceManager;
import com.xiaomi.continuity.IUniversalFeatureManager;
import com.xiaomi.continuity.netbus.utils.Log;

class UniversalFeatureManager {
    private static final String TAG = "UniversalFeatureManager";
    private final Context mContext;

    /**
     * Created by the first getInstance call. The Context passed on later calls is ignored.
     */
    private static UniversalFeatureManager sInstance;
    private IUniversalFeatureManager mService;

    private UniversalFeatureManager(IUniversalFeatureManager service, Context context) {
        mService = service;
        mContext = context;
    }

    public static synchronized UniversalFeatureManager getInstance(Context context) {
        if (sInstance == null) {
            // This may be null if the service is not registered yet; getService looks it up again
            // on first use.
            IUniversalFeatureManager service = getSystemService(context);
            // Holds the application context, not the caller's context, because the instance lives
            // for the whole process.
            sInstance = new UniversalFeatureManager(service, context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Synchronized so concurrent callers do not replace mService at the same time. The pingBinder
     * check costs a round trip to the service on every call.
     */
    private synchronized IUniversalFeatureManager getService() throws RemoteException {
        if (mService == null
                || !mService.asBinder().isBinderAlive()
                || !mService.asBinder().pingBinder()) {
            mService = getSystemService(mContext);
        }
        if (mService == null) {
            // Throwing here, rather than returning null, lets getErrMsgMap's catch turn a missing
            // service into an empty Bundle.
            throw new RemoteException("service can not found");
        }
        return mService;
    }

    private static IUniversalFeatureManager getSystemService(Context context) {
        IBinder b = ContinuityServiceManager.getServiceManager(context).getService("universal_feature_manager_service");
        if (b != null) return IUniversalFeatureManager.Stub.asInterface(b);
        return null;
    }


    public void addServiceListener(ContinuityServiceListener serviceListener) {
        ContinuityServiceManager.getServiceManager(mContext).addServiceListener(serviceListener);
    }

    public Bundle getErrMsgMap() {
        // Rebinds through getService() when needed. A null service or a remote failure yields an
        // empty Bundle, which leaves the caller's map empty.
        IUniversalFeatureManager service;
        try {
            service = getService();
            if (service != null) {
                return service.getErrMsgMap();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.e(TAG,"get error messages failed because of get service failed");
        return new Bundle();

    }

    public void removeServiceListener(ContinuityServiceListener serviceListener) {
        ContinuityServiceManager.getServiceManager(mContext).removeServiceListener(serviceListener);
    }
}
