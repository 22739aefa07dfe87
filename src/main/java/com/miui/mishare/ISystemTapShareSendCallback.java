/*
 * Defines a one-method binder callback that carries no arguments, along with the code to call it
 * across processes. A caller turns an IBinder into this interface with Stub.asInterface. That
 * returns the implementation directly when it lives in the same process, or otherwise wraps the
 * binder in ProxySendCallback. The proxy writes the descriptor token and transaction code, and the
 * receiving Stub.onTransact checks the token and calls onGetSystemData on the implementation.
 * Default is an implementation that does nothing.
 */
package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISystemTapShareSendCallback extends IInterface {
    String DESCRIPTOR = "com.miui.mishare.ISystemTapShareSendCallback";

    void onGetSystemData() throws RemoteException;

    public static abstract class Stub extends Binder implements ISystemTapShareSendCallback {
        /**
         * The proxy sends this code and onTransact switches on it, so both sides must keep the
         * same value.
         */
        static final int TRANSACTION_onGetSystemData = 1;

        public static ISystemTapShareSendCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // queryLocalInterface finds an object only for a binder created by a Stub in this
            // process, so same-process callers get the implementation itself and skip parceling.
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof ISystemTapShareSendCallback)) {
                return new ProxySendCallback(iBinder);
            }
            return (ISystemTapShareSendCallback) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the user call range carry a token to check; the interface query below
            // is answered without one.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    case TRANSACTION_onGetSystemData:
                        onGetSystemData();
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        private static class ProxySendCallback implements ISystemTapShareSendCallback {
            private IBinder remote;

            ProxySendCallback(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onGetSystemData() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISystemTapShareSendCallback.DESCRIPTOR);
                    // No reply parcel is passed, so nothing is read back from the callee and the
                    // call returns without a result.
                    this.remote.transact(TRANSACTION_onGetSystemData, data, null, 1);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }

    public static class Default implements ISystemTapShareSendCallback {
        public void onGetSystemData() throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
