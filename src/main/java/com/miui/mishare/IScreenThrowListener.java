/*
 * Sends one int cast state across a binder. The proxy writes the interface token and the state,
 * then sends a one-way transaction with no reply. Stub.onTransact checks the token, reads the int
 * and calls onStateChanged on the subclass.
 */
package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Screen-cast events for the client that registered through
 * IMiShareService.registerScreenThrowListener: the cast state as an int code. One-way.
 */
public interface IScreenThrowListener extends IInterface {
    String DESCRIPTOR = "com.miui.mishare.IScreenThrowListener";

    void onStateChanged(int state) throws RemoteException;

    public static abstract class Stub extends Binder implements IScreenThrowListener {
        /**
         * This is the only method's code, and proxy and stub must use the same number.
         */
        static final int TRANSACTION_onStateChanged = 1;

        public Stub() {
            // Lets asInterface in this process find the object by DESCRIPTOR and skip the proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object for same-process binders, otherwise a proxy. A null binder
         * gives null.
         */
        public static IScreenThrowListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IScreenThrowListener)) {
                return new ProxyScreenThrowListener(binder);
            }
            return (IScreenThrowListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes in this range carry the interface token first, so it is checked before the
            // state is read.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // This code is answered with the descriptor alone; it lies above the range checked
            // just before, so no token is enforced for it.
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onStateChanged:
                    onStateChanged(data.readInt());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class ProxyScreenThrowListener implements IScreenThrowListener {
            private IBinder remote;

            ProxyScreenThrowListener(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onStateChanged(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IScreenThrowListener.DESCRIPTOR);
                    data.writeInt(state);
                    // No reply parcel is passed, because the call is one-way and nothing is read
                    // back.
                    this.remote.transact(TRANSACTION_onStateChanged, data, null, 1);
                } finally {
                    // Recycled even when transact throws.
                    data.recycle();
                }
            }
        }
    }
}
