/*
 * Defines a binder callback that delivers one byte array, named as a thumbnail, from one process
 * to another. Stub.asInterface returns the same-process implementation or wraps a remote binder in
 * ProxyThumbnailCallback2. The proxy writes the token and the array, and Stub.onTransact checks
 * the token, reads the array back and passes it to onThumbnail. Default ignores the bytes.
 */
package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IThumbnailCallback2 extends IInterface {
    String DESCRIPTOR = "com.miui.mishare.IThumbnailCallback2";

    void onThumbnail(byte[] thumbnail) throws RemoteException;

    public static abstract class Stub extends Binder implements IThumbnailCallback2 {
        /**
         * The same code is sent by the proxy and matched in onTransact, so both must stay equal.
         */
        static final int TRANSACTION_onThumbnail = 1;

        public static IThumbnailCallback2 asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Any binder whose local interface is missing or of another type is treated as remote
            // and wrapped.
            if (localInterface == null || !(localInterface instanceof IThumbnailCallback2)) {
                return new ProxyThumbnailCallback2(iBinder);
            }
            return (IThumbnailCallback2) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // A token mismatch on a user call code makes enforceInterface throw before
                // onThumbnail is reached.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    case TRANSACTION_onThumbnail:
                        // createByteArray reads the length the proxy wrote: a null array sent by
                        // the proxy arrives as null, and an empty one as an empty array.
                        onThumbnail(data.createByteArray());
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString(DESCRIPTOR);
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

            public void onThumbnail(byte[] thumbnail) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IThumbnailCallback2.DESCRIPTOR);
                    // The whole array is copied into the parcel, so its size counts against the
                    // binder transaction buffer.
                    data.writeByteArray(thumbnail);
                    // No reply parcel is given, so the proxy returns without reading anything
                    // back.
                    this.remote.transact(TRANSACTION_onThumbnail, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    public static class Default implements IThumbnailCallback2 {
        public void onThumbnail(byte[] thumbnail) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
