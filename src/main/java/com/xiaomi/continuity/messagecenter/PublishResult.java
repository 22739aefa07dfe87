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

    class _Parcel {
        /**
         * A leading int of 0 means null; any other value means an object follows.
         */
        static private <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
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

        static Object readTypedParcel(Parcel fromParcel, Parcelable.Creator creator) {
            return readTypedObject(fromParcel, creator);
        }

        static void writeTypedParcel(Parcel toParcel, Parcelable toWrite, int flag) {
            writeTypedObject(toParcel, toWrite, flag);
        }
    }

    public static class Default implements PublishResult {
        @Override
        public void onSendSuccess(MessageData messageData, int extra) throws RemoteException {

        }

        @Override
        public void onSendFailed(MessageData messageData, int errorCode) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            // No binder exists for this no-op implementation, so there is nothing to send to
            // another process.
            return null;
        }
    }

    abstract class Stub extends Binder implements PublishResult {
        /**
         * These codes are the wire contract with the peer. Changing them breaks callers that use
         * the old numbers.
         */
        static final int TRANSACTION_onSendFailed = 2;
        static final int TRANSACTION_onSendSuccess = 1;

        public Stub() {
            attachInterface(this, PublishResult.DESCRIPTOR);
        }

        /**
         * A null binder gives null. A same-process object is returned as itself, so no parceling
         * happens. Otherwise the binder is wrapped in a Proxy.
         */
        public static PublishResult asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(PublishResult.DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof PublishResult)) {
                return new Proxy(iBinder);
            }
            return (PublishResult) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches an incoming call by code. Arguments are read in the order the Proxy writes
         * them: the null marker and MessageData, then the int.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Codes 1 to 16777215 (IBinder.FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION) must
            // start with this interface's token; enforceInterface throws SecurityException on a
            // mismatch.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(PublishResult.DESCRIPTOR);
            }
            // 1598968902 is IBinder.INTERFACE_TRANSACTION. It replies with the descriptor and
            // needs no token.
            if (i == 1598968902) {
                parcel2.writeString(PublishResult.DESCRIPTOR);
                return true;
            } if (i == 1) {
                onSendSuccess((MessageData) _Parcel.readTypedParcel(parcel, MessageData.CREATOR), parcel.readInt());
                return true;
            } if (i == 2) {
                onSendFailed((MessageData) _Parcel.readTypedParcel(parcel, MessageData.CREATOR), parcel.readInt());
                return true;
            }
            return super.onTransact(i, parcel, parcel2, i2);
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
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(getInterfaceDescriptor());
                    _Parcel.writeTypedParcel(obtain, messageData, 0);
                    obtain.writeInt(successCount);
                    // Flag 1 is FLAG_ONEWAY, so the call returns without waiting for the receiver.
                    // The reply parcel is null, and exceptions thrown in the callback never come
                    // back here.
                    this.mRemote.transact(Stub.TRANSACTION_onSendSuccess, obtain, null, 1);
                } finally {
                    // Recycled in finally so the pooled parcel is released even when transact
                    // throws.
                    obtain.recycle();
                }
            }

            public void onSendFailed(MessageData messageData, int errorCode) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(getInterfaceDescriptor());
                    _Parcel.writeTypedParcel(obtain, messageData, 0);
                    obtain.writeInt(errorCode);
                    this.mRemote.transact(Stub.TRANSACTION_onSendFailed, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }
}
