/*
 * Binder plumbing for the state callback. A Stub implementing onStateUpdate is passed as the
 * callback argument of IXmsCore.getXmsService, and onTransact then unpacks each incoming state
 * bundle and hands it on. The Proxy does the reverse for a caller in another process: it writes a
 * presence flag and the bundle, then sends one-way, so the sender never waits on the receiving
 * app.
 */
package com.xiaomi.xms.core;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback through which the service framework pushes the state of a service connection
 * (a StateBundle: progress, the service binder, an error or a confirmation request).
 */
public interface IXmsServiceCallback extends IInterface {
    /**
     * Token at the head of every call parcel, checked in onTransact before the bundle is read.
     */
    String DESCRIPTOR = "com.xiaomi.xms.core.IXmsServiceCallback";

    void onStateUpdate(Bundle state) throws RemoteException;

    public static abstract class Stub extends Binder implements IXmsServiceCallback {
        static final int TRANSACTION_onStateUpdate = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface in the same process return this object
            // instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object for same-process binders, otherwise a proxy. A null binder
         * gives null.
         */
        public static IXmsServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IXmsServiceCallback) {
                return (IXmsServiceCallback) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // System codes such as INTERFACE_TRANSACTION carry no token, so the check applies only
            // to call codes.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers Binder's descriptor query with this interface name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStateUpdate: {
                    // Mirrors the Proxy's layout: flag 0 means null, so onStateUpdate may receive
                    // a null state.
                    Bundle state = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    // Runs on a binder thread of this process, so work that needs the main thread
                    // must be posted there, for example with MainThread.post.
                    onStateUpdate(state);
                    // Returning true tells Binder the code was handled; nothing goes into the
                    // reply because the call is one-way.
                    return true;
                }
                default:
                    // Unknown codes fall through to Binder, which handles its own system codes and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IXmsServiceCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onStateUpdate(Bundle state) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (state != null) {
                        data.writeInt(1);
                        state.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // One-way with no reply parcel: the sender does not wait for onStateUpdate,
                    // and exceptions thrown there are not returned.
                    this.remote.transact(TRANSACTION_onStateUpdate, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
