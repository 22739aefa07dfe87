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
    String DESCRIPTOR = "com.miui.mishare.IOneHopSendCallback";

    void onOneHopSend(String id) throws RemoteException;

    void onCancelSend() throws RemoteException;

    public static abstract class Stub extends Binder implements IOneHopSendCallback {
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
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IOneHopSendCallback)) {
                return new ProxyOneHopSendCallback(iBinder);
            }
            return (IOneHopSendCallback) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            if (i == 1598968902) {
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
            switch (i) {
                case TRANSACTION_onOneHopSend:
                    onOneHopSend(parcel.readString());
                    return true;
                case TRANSACTION_onCancelSend:
                    onCancelSend();
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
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
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IOneHopSendCallback.DESCRIPTOR);
                    obtain.writeString(id);
                    this.remote.transact(TRANSACTION_onOneHopSend, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            public void onCancelSend() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IOneHopSendCallback.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_onCancelSend, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }
}
