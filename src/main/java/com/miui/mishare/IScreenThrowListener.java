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
        static final int TRANSACTION_onStateChanged = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object for same-process binders, otherwise a proxy. A null binder
         * gives null.
         */
        public static IScreenThrowListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IScreenThrowListener)) {
                return new ProxyScreenThrowListener(iBinder);
            }
            return (IScreenThrowListener) queryLocalInterface;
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
                case TRANSACTION_onStateChanged:
                    onStateChanged(parcel.readInt());
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        private static class ProxyScreenThrowListener implements IScreenThrowListener {
            private IBinder remote;

            ProxyScreenThrowListener(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onStateChanged(int state) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IScreenThrowListener.DESCRIPTOR);
                    obtain.writeInt(state);
                    this.remote.transact(TRANSACTION_onStateChanged, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }
}
