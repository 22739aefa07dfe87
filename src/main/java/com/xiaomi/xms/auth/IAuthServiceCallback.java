/*
 * Binder plumbing for a one-way result callback. The Stub receives the call in the process that
 * implements onAuthResult. The Proxy, which asInterface returns for a binder from another process,
 * writes the call into a parcel. Both sides must agree on the DESCRIPTOR token and the single
 * transaction code, and a 1/0 flag ahead of the bundle lets a null result make the trip.
 */
package com.xiaomi.xms.auth;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback of IAuthService.auth: the result bundle holds result_code (0 for success),
 * result_msg and result_extra_bundle.
 */
public interface IAuthServiceCallback extends IInterface {
    /**
     * Interface token written at the head of every call parcel and checked by the Stub; if the two
     * processes use different strings, enforceInterface rejects the call.
     */
    String DESCRIPTOR = "com.xiaomi.xms.auth.IAuthServiceCallback";

    void onAuthResult(Bundle result) throws RemoteException;

    public static abstract class Stub extends Binder implements IAuthServiceCallback {
        static final int TRANSACTION_onAuthResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it directly, skipping parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAuthServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAuthServiceCallback) {
                return (IAuthServiceCallback) iin;
            }
            // A binder from another process has no local interface, so calls go through a Proxy
            // that marshals them.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // Only call codes carry the token; system codes such as INTERFACE_TRANSACTION are
                // not checked.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onAuthResult: {
                    // Flag 0 means the sender passed null, so onAuthResult may receive null;
                    // otherwise the bundle follows the flag.
                    Bundle result = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    onAuthResult(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAuthServiceCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onAuthResult(Bundle result) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (result != null) {
                        data.writeInt(1);
                        result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // One-way with no reply parcel: transact returns without waiting for
                    // onAuthResult, and anything thrown there never reaches this caller.
                    this.remote.transact(TRANSACTION_onAuthResult, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
