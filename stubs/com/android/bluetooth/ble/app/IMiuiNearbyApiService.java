// Stand-in for com.android.bluetooth.ble.app.IMiuiNearbyApiService (vendor Bluetooth service interface, not on this machine): the nearby-scan service binder.
package com.android.bluetooth.ble.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMiuiNearbyApiService extends IInterface {
    String DESCRIPTOR = "com.android.bluetooth.ble.app.IMiuiNearbyApiService";

    /**
     * Registers the callback for scans of the given action; the options travel as a parcel value
     * (null for the defaults). Returns the service's status code.
     */
    int setNearbyScanConfig(IMiuiNearbyScanCallback callback, Object options, String action) throws RemoteException;

    void clearNearbyScanConfig() throws RemoteException;

    public static abstract class Stub extends Binder implements IMiuiNearbyApiService {
        static final int TRANSACTION_setNearbyScanConfig = 1;
        static final int TRANSACTION_clearNearbyScanConfig = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object for same-process binders, otherwise a proxy. A null binder
         * gives null.
         */
        public static IMiuiNearbyApiService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface instanceof IMiuiNearbyApiService) {
                return (IMiuiNearbyApiService) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setNearbyScanConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    IMiuiNearbyScanCallback callback =
                            IMiuiNearbyScanCallback.Stub.asInterface(data.readStrongBinder());
                    Object options = data.readValue(getClass().getClassLoader());
                    String action = data.readString();
                    int result = setNearbyScanConfig(callback, options, action);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_clearNearbyScanConfig:
                    data.enforceInterface(DESCRIPTOR);
                    clearNearbyScanConfig();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMiuiNearbyApiService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int setNearbyScanConfig(IMiuiNearbyScanCallback callback, Object options, String action) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeValue(options);
                    data.writeString(action);
                    mRemote.transact(TRANSACTION_setNearbyScanConfig, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void clearNearbyScanConfig() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_clearNearbyScanConfig, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
