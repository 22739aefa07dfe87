/*
 * Defines a binder callback that tells a sender whether a MessageData was delivered: onSendSuccess
 * carries a success count and onSendFailed carries an error code. Proxy flattens each call into a
 * Parcel, writing the interface token, a presence marker with the MessageData, and then the int,
 * and hands it to the remote binder. Stub.onTransact reads the same fields in the same order and
 * calls the local implementation. Stub.asInterface returns the object itself when it lives in this
 * process and wraps the binder in a Proxy otherwise. _Parcel holds the null-aware read and write
 * helpers that both sides share.
 */
package com.xiaomi.continuity.messagecenter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface PublishResult extends IInterface {
    String DESCRIPTOR = "com.xiaomi.continuity.messagecenter.PublishResult";

    void onSendFailed(MessageData messageData, int errorCode) throws RemoteException;

    void onSendSuccess(MessageData messageData, int successCount) throws RemoteException;

    /**
     * An object is written as an int marker followed by its fields, 1 when present and 0 for null,
     * so the reader knows whether to call the creator; the writer and the reader must agree on
     * this layout.
     */
    class _Parcel {
        static private <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            // Any nonzero marker counts as present; a 0 returns null without calling the creator.
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        static private <T extends Parcelable> void writeTypedObject(
                Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }

        /**
         * This wrapper is untyped, so callers cast the result, as onTransact does to MessageData.
         */
        static Object readTypedParcel(Parcel fromParcel, Parcelable.Creator creator) {
            return readTypedObject(fromParcel, creator);
        }

        static void writeTypedParcel(Parcel toParcel, Parcelable toWrite, int flag) {
            writeTypedObject(toParcel, toWrite, flag);
        }
    }

    /**
     * This implementation does nothing: both callbacks ignore their arguments, and asBinder
     * returns null, so no binder backs it.
     */
    public static class Default implements PublishResult {
        @Override
        public void onSendSuccess(MessageData messageData, int extra) throws RemoteException {

        }

        @Override
        public void onSendFailed(MessageData messageData, int errorCode) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements PublishResult {
        /**
         * Proxy and onTransact share these codes; changing one side without the other sends calls
         * to the wrong method.
         */
        static final int TRANSACTION_onSendFailed = 2;
        static final int TRANSACTION_onSendSuccess = 1;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this
            // object within the same process.
            attachInterface(this, PublishResult.DESCRIPTOR);
        }

        public static PublishResult asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(PublishResult.DESCRIPTOR);
            // A null or foreign interface means the binder is remote, so calls must be parceled
            // through a Proxy; a local hit skips parceling entirely.
            if (localInterface == null || !(localInterface instanceof PublishResult)) {
                return new Proxy(iBinder);
            }
            return (PublishResult) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Call-range codes must begin with the token from writeInterfaceToken, and
            // enforceInterface throws if the token names another descriptor.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(PublishResult.DESCRIPTOR);
            }
            // IBinder.INTERFACE_TRANSACTION replies with the descriptor and needs no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(PublishResult.DESCRIPTOR);
                return true;
            } if (code == TRANSACTION_onSendSuccess) {
                // Fields are read in write order: the marker and MessageData, then the int. A
                // marker of 0 passes null to the callback.
                onSendSuccess((MessageData) _Parcel.readTypedParcel(data, MessageData.CREATOR), data.readInt());
                return true;
            } if (code == TRANSACTION_onSendFailed) {
                onSendFailed((MessageData) _Parcel.readTypedParcel(data, MessageData.CREATOR), data.readInt());
                return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements PublishResult {
            private IBinder mRemote;

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return PublishResult.DESCRIPTOR;
            }

            public void onSendSuccess(MessageData messageData, int successCount) throws RemoteException {
                // The Parcel comes from a pool, and the finally block returns it even when
                // transact throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    _Parcel.writeTypedParcel(data, messageData, 0);
                    data.writeInt(successCount);
                    // FLAG_ONEWAY, so the call returns without waiting for the receiver.
                    // The reply parcel is null, and exceptions thrown in the callback never come
                    // back here.
                    this.mRemote.transact(Stub.TRANSACTION_onSendSuccess, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onSendFailed(MessageData messageData, int errorCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    _Parcel.writeTypedParcel(data, messageData, 0);
                    data.writeInt(errorCode);
                    this.mRemote.transact(Stub.TRANSACTION_onSendFailed, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
