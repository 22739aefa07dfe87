/*
 * Defines the second version of the send-result callback, which passes a MessageDataV2, an
 * optional Bundle of extra data and an int holding a count or an error code. Proxy writes the
 * interface token, then each object as a presence marker plus its contents, then the int, and
 * sends the parcel with no reply parcel. Stub.onTransact reads these back in the same order and
 * dispatches to the local implementation. asInterface picks the in-process object when
 * queryLocalInterface finds one and a Proxy otherwise. Its descriptor differs from
 * PublishResult's, so a binder serving one fails the other's token check.
 */
package com.xiaomi.continuity.messagecenter;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface PublishResultV2 extends IInterface {
    String DESCRIPTOR = "com.xiaomi.continuity.messagecenter.PublishResultV2";

    void onSendFailed(MessageDataV2 messageData, Bundle extra, int errorCode) throws RemoteException;

    void onSendSuccess(MessageDataV2 messageData, Bundle extra, int successCount) throws RemoteException;

    /**
     * This uses the same null-aware layout as in PublishResult: marker 1 then the object, or
     * marker 0 alone. Both the MessageDataV2 and the Bundle use it, so either may be null.
     */
    class _Parcel {
        static private <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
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

    /**
     * This implementation does nothing: both callbacks ignore their arguments, and asBinder
     * returns null, so no binder backs it.
     */
    public static class Default implements PublishResultV2 {
        @Override
        public void onSendSuccess(MessageDataV2 messageData, Bundle extra, int extraSuccess)
                throws RemoteException {

        }

        @Override
        public void onSendFailed(MessageDataV2 messageData, Bundle extra, int errorCode)
                throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements PublishResultV2 {
        /**
         * Proxy and onTransact share these codes; they must stay in step or calls reach the wrong
         * method.
         */
        static final int TRANSACTION_onSendFailed = 2;
        static final int TRANSACTION_onSendSuccess = 1;

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface return this object directly within the
            // same process.
            attachInterface(this, PublishResultV2.DESCRIPTOR);
        }

        public static PublishResultV2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(PublishResultV2.DESCRIPTOR);
            // A missing or foreign local interface means the binder is remote, so it is wrapped in
            // a Proxy.
            if (iin == null || !(iin instanceof PublishResultV2)) {
                return new Proxy(binder);
            }
            return (PublishResultV2) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 through 16777215 must begin with this interface's token, and
            // enforceInterface throws when the caller wrote another descriptor.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(PublishResultV2.DESCRIPTOR);
            }
            // This code lies above the checked range, so it is answered with the descriptor
            // without reading any token.
            if (code == 1598968902) {
                reply.writeString(PublishResultV2.DESCRIPTOR);
                return true;
            } if (code == TRANSACTION_onSendSuccess) {
                // The order is MessageDataV2, then Bundle, then the int, matching the three writes
                // in Proxy; any mismatch shifts every later field. For example, a null extra
                // arrives as marker 0 and is passed as null, and the next int is the count.
                onSendSuccess((MessageDataV2) _Parcel.readTypedParcel(data, MessageDataV2.CREATOR),
                        (Bundle) _Parcel.readTypedParcel(data, Bundle.CREATOR), data.readInt());
                return true;
            } if (code == TRANSACTION_onSendFailed) {
                onSendFailed((MessageDataV2) _Parcel.readTypedParcel(data, MessageDataV2.CREATOR),
                        (Bundle) _Parcel.readTypedParcel(data, Bundle.CREATOR), data.readInt());
                return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements PublishResultV2 {
            private IBinder mRemote;

            public Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return PublishResultV2.DESCRIPTOR;
            }

            public void onSendSuccess(MessageDataV2 messageData, Bundle extra, int extraSuccess)
                    throws RemoteException {
                // The Parcel comes from a pool, and the finally block recycles it even if transact
                // throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    _Parcel.writeTypedParcel(data, messageData, 0);
                    // A null Bundle writes only marker 0, so the receiver gets a null extra rather
                    // than an empty Bundle.
                    _Parcel.writeTypedParcel(data, extra, 0);
                    data.writeInt(extraSuccess);
                    // No reply parcel is passed, so no result or exception is read back from the
                    // receiver.
                    this.mRemote.transact(Stub.TRANSACTION_onSendSuccess, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            public void onSendFailed(MessageDataV2 messageData, Bundle extra, int errorCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    _Parcel.writeTypedParcel(data, messageData, 0);
                    _Parcel.writeTypedParcel(data, extra, 0);
                    data.writeInt(errorCode);
                    // The layout matches onSendSuccess and only the code differs, so the receiver
                    // reads this int as errorCode.
                    this.mRemote.transact(Stub.TRANSACTION_onSendFailed, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
