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

    void onThumbnail(byte[] thumbnail) throws RemoteException;

    public static abstract class Stub extends Binder implements IThumbnailCallback {
        static final int TRANSACTION_onThumbnail = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object for same-process binders, otherwise a proxy. A null binder
         * gives null.
         */
        public static IThumbnailCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IThumbnailCallback)) {
                return new ProxyThumbnailCallback(binder);
            }
            return (IThumbnailCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onThumbnail:
                    // createByteArray yields null when the sender passed null (task not found).
                    onThumbnail(data.createByteArray());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class ProxyThumbnailCallback implements IThumbnailCallback {
            private IBinder remote;

            ProxyThumbnailCallback(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onThumbnail(byte[] thumbnail) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IThumbnailCallback.DESCRIPTOR);
                    data.writeByteArray(thumbnail);
                    // Flag 1 is FLAG_ONEWAY: the service does not wait for the client.
                    this.remote.transact(TRANSACTION_onThumbnail, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
