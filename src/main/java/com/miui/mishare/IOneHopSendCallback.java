/*
 * Carries the one-hop send request and its withdrawal across a binder. The proxy from
 * Stub.asInterface writes the interface token and any argument, then sends a one-way transaction
 * with no reply parcel. Stub.onTransact checks the token, reads the same fields back and calls the
 * method a subclass implements. The transaction numbers and the parcel layout are the only
 * contract the two sides share.
 */
package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-hop (tap) send events from the service to the share sheet that registered for them:
 * onOneHopSend asks the sheet for the files to send to the tapped peer (the argument names the
 * requester), onCancelSend withdraws the request. Both calls are one-way.
 */
public interface IOneHopSendCallback extends IInterface {
    /**
     * Every call parcel starts with this token, and the stub rejects a parcel that carries any
     * other.
     */
    String DESCRIPTOR = "com.miui.mishare.IOneHopSendCallback";

    void onOneHopSend(String id) throws RemoteException;

    void onCancelSend() throws RemoteException;

    public static abstract class Stub extends Binder implements IOneHopSendCallback {
        /**
         * Proxy and stub must use the same numbers, because the number alone selects the method to
         * run.
         */
        static final int TRANSACTION_onOneHopSend = 1;
        static final int TRANSACTION_onCancelSend = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object for same-process binders, otherwise a proxy. A null binder
         * gives null.
         */
        public static IOneHopSendCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IOneHopSendCallback)) {
                return new ProxyOneHopSendCallback(iBinder);
            }
            return (IOneHopSendCallback) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // The token is the first thing in the parcel, so it is checked before any argument
                // is read.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onOneHopSend:
                    // The id arrives as written, so a null id from the proxy arrives as null.
                    onOneHopSend(data.readString());
                    return true;
                case TRANSACTION_onCancelSend:
                    // This parcel holds only the token, so there is nothing to read.
                    onCancelSend();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class ProxyOneHopSendCallback implements IOneHopSendCallback {
            private IBinder remote;

            ProxyOneHopSendCallback(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onOneHopSend(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IOneHopSendCallback.DESCRIPTOR);
                    data.writeString(id);
                    // With FLAG_ONEWAY, transact returns without waiting for the share sheet, and
                    // no reply parcel is passed.
                    this.remote.transact(TRANSACTION_onOneHopSend, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally, so the pooled parcel goes back even when transact
                    // throws.
                    data.recycle();
                }
            }

            public void onCancelSend() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IOneHopSendCallback.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_onCancelSend, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
