/*
 * A Binder interface through which the sharing side reports tap-share events (send, send with a
 * Bundle, cancel, a result code) and is asked for its SDK version. Stub turns incoming
 * transactions into calls on a local object, and Proxy2 turns method calls into transactions on a
 * remote IBinder. Both sides must agree on the descriptor string and on codes 1 to 5. Every call
 * except getSdkVersion is sent one-way, so the caller does not wait and gets no reply;
 * getSdkVersion blocks until the int comes back.
 */
package com.miui.mishare.tapshare;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ITapShareSendCallback extends IInterface {
    String DESCRIPTOR = "com.miui.mishare.tapshare.ITapShareSendCallback";

    int getSdkVersion() throws RemoteException;

    void onSendResult(int result) throws RemoteException;

    void onTapShareCancel() throws RemoteException;

    void onTapShareSend() throws RemoteException;

    void onTapShareSendV2(Bundle bundle) throws RemoteException;

    /**
     * A nullable Parcelable is framed with an int marker: 1 followed by the object's fields, or 0
     * alone for null.
     */
    abstract class ParcelHelper {
        private static Object readNullableParcelable(Parcel in, Parcelable.Creator creator) {
            // Any non-zero marker counts as present, which matches the 1 that
            // writeNullableParcelable writes.
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            }
            return null;
        }

        private static void writeNullableParcelable(Parcel out, Parcelable parcelable, int flags) {
            if (parcelable != null) {
                out.writeInt(1);
                parcelable.writeToParcel(out, flags);
                return;
            }
            out.writeInt(0);
        }
    }

    /**
     * Returns 0 for the SDK version, ignores every event and has no binder.
     */
    class Default implements ITapShareSendCallback {
        @Override
        public int getSdkVersion() throws RemoteException {
            return 0;
        }

        @Override
        public void onSendResult(int result) throws RemoteException {
        }

        @Override
        public void onTapShareCancel() throws RemoteException {
        }

        @Override
        public void onTapShareSend() throws RemoteException {
        }

        @Override
        public void onTapShareSendV2(Bundle bundle) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements ITapShareSendCallback {
        /**
         * These codes are fixed by the wire protocol; changing one on only one side routes calls
         * to the wrong method.
         */
        static final int TRANSACTION_getSdkVersion = 4;
        static final int TRANSACTION_onSendResult = 5;
        static final int TRANSACTION_onTapShareCancel = 2;
        static final int TRANSACTION_onTapShareSend = 1;
        static final int TRANSACTION_onTapShareSendV2 = 3;

        /**
         * Returns the object itself when the binder lives in this process and implements the
         * interface, so calls skip parcelling; otherwise it wraps the binder in Proxy2. Null input
         * gives null.
         */
        public static ITapShareSendCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.miui.mishare.tapshare.ITapShareSendCallback");
            if (iin == null || !(iin instanceof ITapShareSendCallback)) {
                return new Proxy2(obj);
            }
            return (ITapShareSendCallback) iin;
        }

        /**
         * Registers this object under the descriptor so that queryLocalInterface finds it
         * in-process.
         */
        public Stub() {
            attachInterface(this, "com.miui.mishare.tapshare.ITapShareSendCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 16777215 is the last user transaction code, and for codes from 1 up to it the
            // caller's interface token must match or enforceInterface throws.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.miui.mishare.tapshare.ITapShareSendCallback");
            }
            // The Binder interface-descriptor query is answered with the descriptor string and
            // needs no token.
            if (code == 1598968902) {
                reply.writeString("com.miui.mishare.tapshare.ITapShareSendCallback");
                return true;
            } else if (code == 1) {
                onTapShareSend();
                return true;
            } else if (code == 2) {
                onTapShareCancel();
                return true;
            } else if (code == 3) {
                // The Bundle is rebuilt from the 1/0 marker framing that Proxy2 writes through
                // ParcelHelper.
                onTapShareSendV2((Bundle) ParcelHelper.readNullableParcelable(data, Bundle.CREATOR));
                return true;
            } else if (code == 4) {
                int _result = getSdkVersion();
                // Only this two-way call writes a reply: first the no-exception header, then the
                // int, in the order Proxy2 reads them.
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            } else if (code != 5) {
                return super.onTransact(code, data, reply, flags);
            } else {
                onSendResult(data.readInt());
                return true;
            }
        }

        private static class Proxy2 implements ITapShareSendCallback {
            private IBinder remote;

            Proxy2(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onTapShareSend() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.miui.mishare.tapshare.ITapShareSendCallback");
                    // Flag 1 makes the transaction one-way, so no reply parcel is passed and
                    // exceptions on the remote side are not reported back.
                    this.remote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onTapShareCancel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.miui.mishare.tapshare.ITapShareSendCallback");
                    this.remote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onTapShareSendV2(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.miui.mishare.tapshare.ITapShareSendCallback");
                    ParcelHelper.writeNullableParcelable(_data, data, 0);
                    this.remote.transact(3, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public int getSdkVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.miui.mishare.tapshare.ITapShareSendCallback");
                    // Flag 0 waits for the remote side, and readException rethrows any exception
                    // it wrote before the result is read.
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // Both parcels come from Parcel.obtain's pool and are returned to it here even
                    // if the transaction throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSendResult(int result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.miui.mishare.tapshare.ITapShareSendCallback");
                    _data.writeInt(result);
                    this.remote.transact(5, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
