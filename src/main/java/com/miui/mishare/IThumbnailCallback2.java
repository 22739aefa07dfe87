package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback that delivers a thumbnail as raw bytes in a single one-way call.
 */
public interface IThumbnailCallback2 extends IInterface {
    String DESCRIPTOR = "com.miui.mishare.IThumbnailCallback2";

    void onThumbnail(byte[] bArr) throws RemoteException;

    public static abstract class Stub extends Binder implements IThumbnailCallback2 {
        static final int TRANSACTION_onThumbnail = 1;

        /**
         * Returns the local object for same-process binders, otherwise a proxy. A null binder
         * gives null.
         */
        public static IThumbnailCallback2 asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IThumbnailCallback2)) {
                return new ProxyThumbnailCallback2(iBinder);
            }
            return (IThumbnailCallback2) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            if (i != 1598968902) {
                switch (i) {
                    case 1:
                        // createByteArray yields null when the sender passed null, so onThumbnail
                        // must handle a null array as well as an empty one.
                        onThumbnail(parcel.createByteArray());
                        return true;
                    default:
                        return super.onTransact(i, parcel, parcel2, i2);
                }
            } else {
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
        }

        private static class ProxyThumbnailCallback2 implements IThumbnailCallback2 {
            private IBinder remote;

            ProxyThumbnailCallback2(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onThumbnail(byte[] bArr) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IThumbnailCallback2.DESCRIPTOR);
                    // The whole array travels in one transaction, so its size is bounded by the
                    // Binder transaction buffer.
                    obtain.writeByteArray(bArr);
                    this.remote.transact(1, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation. asBinder is null, so it has no Binder identity.
     */
    public static class Default implements IThumbnailCallback2 {
        public void onThumbnail(byte[] bArr) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
