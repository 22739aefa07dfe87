package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Discovery results from the share service to a client: a device found or changed, or a device
 * gone (by id). One-way, so a slow client never holds up discovery.
 */
public interface IMiShareDiscoverCallback extends IInterface {
    String DESCRIPTOR = "com.miui.mishare.IMiShareDiscoverCallback";

    void onDeviceUpdated(RemoteDevice device) throws RemoteException;

    void onDeviceLost(String deviceId) throws RemoteException;

    public static abstract class Stub extends Binder implements IMiShareDiscoverCallback {
        static final int TRANSACTION_onDeviceUpdated = 1;
        static final int TRANSACTION_onDeviceLost = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object for same-process binders, otherwise a proxy. A null binder
         * gives null.
         */
        public static IMiShareDiscoverCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IMiShareDiscoverCallback)) {
                return new ProxyDiscoverCallback(iBinder);
            }
            return (IMiShareDiscoverCallback) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            if (i == 1598968902) {
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
            switch (i) {
                case TRANSACTION_onDeviceUpdated:
                    // An int marker precedes the device: 0 means null and no body follows.
                    onDeviceUpdated(parcel.readInt() != 0 ? RemoteDevice.CREATOR.createFromParcel(parcel) : null);
                    return true;
                case TRANSACTION_onDeviceLost:
                    onDeviceLost(parcel.readString());
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        private static class ProxyDiscoverCallback implements IMiShareDiscoverCallback {
            private IBinder remote;

            ProxyDiscoverCallback(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onDeviceUpdated(RemoteDevice device) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareDiscoverCallback.DESCRIPTOR);
                    if (device != null) {
                        obtain.writeInt(1);
                        device.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_onDeviceUpdated, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            public void onDeviceLost(String deviceId) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IMiShareDiscoverCallback.DESCRIPTOR);
                    obtain.writeString(deviceId);
                    this.remote.transact(TRANSACTION_onDeviceLost, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }
}
