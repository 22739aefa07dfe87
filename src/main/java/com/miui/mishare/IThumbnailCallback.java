package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Delivers a task's thumbnail as raw bytes in a single one-way call (IMiShareService.getThumbnail).
 * The same shape as IThumbnailCallback2, which serves IConnectivity, under its own descriptor;
 * app.melbezo.ThumbnailCallbackAdapter forwards from that one to this one.
 */
public interface IThumbnailCallback extends IInterface {
    String DESCRIPTOR = "com.miui.mishare.IThumbnailCallback";

    void onThumbnail(byte[] bArr) throws RemoteException;

    public static abstract class Stub extends Binder implements IThumbnailCallback {
        static final int TRANSACTION_onThumbnail = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object for same-process binders, otherwise a proxy. A null binder
         * gives null.
         */
        public static IThumbnailCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IThumbnailCallback)) {
                return new ProxyThumbnailCallback(iBinder);
            }
            return (IThumbnailCallback) queryLocalInterface;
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
                case TRANSACTION_onThumbnail:
                    // createByteArray yields null when the sender passed null (task not found).
                    onThumbnail(parcel.createByteArray());
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        private static class ProxyThumbnailCallback implements IThumbnailCallback {
            private IBinder remote;

            ProxyThumbnailCallback(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onThumbnail(byte[] bArr) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IThumbnailCallback.DESCRIPTOR);
                    obtain.writeByteArray(bArr);
                    // Flag 1 is FLAG_ONEWAY: the service does not wait for the client.
                    this.remote.transact(TRANSACTION_onThumbnail, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }
}
