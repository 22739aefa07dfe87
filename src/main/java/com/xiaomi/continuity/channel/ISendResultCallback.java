package com.xiaomi.continuity.channel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback the connection service calls with the progress and the final result of one
 * send. Both calls are one-way, so a slow app never holds up the service's send path. The app
 * side is SendResultCallbackTransport, which hands each call to a SendResultCallback.
 */
public interface ISendResultCallback extends IInterface {
    /**
     * Must match on both ends; enforceInterface rejects a call whose token differs.
     */
    String DESCRIPTOR = "com.xiaomi.continuity.channel.ISendResultCallback";

    /**
     * @param retCode one of the SendResultCallback SEND_* codes
     * @param message a readable reason, may be null
     */
    void onResult(int retCode, String message) throws RemoteException;

    void onProgress(int progress) throws RemoteException;

    abstract class Stub extends Binder implements ISendResultCallback {

        /**
         * Wire codes, shared with the service.
         */
        static final int TRANSACTION_onResult = 1;
        static final int TRANSACTION_onProgress = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISendResultCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iIn = binder.queryLocalInterface(DESCRIPTOR);
            if (iIn instanceof ISendResultCallback) {
                return (ISendResultCallback) iIn;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResult: {
                    // Reads follow the Proxy's write order: the code, then the message.
                    int retCode = data.readInt();
                    String message = data.readString();
                    this.onResult(retCode, message);
                    return true;
                }
                case TRANSACTION_onProgress: {
                    this.onProgress(data.readInt());
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements ISendResultCallback {
            private final IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onResult(int retCode, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(retCode);
                    _data.writeString(message);
                    // One-way: no reply parcel, the caller does not wait.
                    mRemote.transact(Stub.TRANSACTION_onResult, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onProgress(int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(progress);
                    mRemote.transact(Stub.TRANSACTION_onProgress, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
