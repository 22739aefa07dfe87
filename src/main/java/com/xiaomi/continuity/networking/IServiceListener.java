package com.xiaomi.continuity.networking;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Callback contract for services going online, offline or changing on trusted devices, and for
 * device changes.
 */
public interface IServiceListener extends IInterface {
    public static final String DESCRIPTOR = "com.xiaomi.continuity.networking.IServiceListener";

    void onServiceOnline(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo deviceInfo) throws RemoteException;

    void onServiceOffline(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo deviceInfo, int i) throws RemoteException;

    void onDeviceChanged(TrustedDeviceInfo deviceInfo) throws RemoteException;

    void onServiceChanged(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo deviceInfo) throws RemoteException;

    /**
     * Receiving side: unmarshals each call and invokes the matching method on this object.
     */
    public static abstract class Stub extends Binder implements IServiceListener {
        /**
         * These codes must stay equal to the literals the proxy passes to transact. A mismatch
         * dispatches a call to the wrong method.
         */
        static final int TRANSACTION_onDeviceChanged = 3;
        static final int TRANSACTION_onServiceChanged = 4;
        static final int TRANSACTION_onServiceOffline = 2;
        static final int TRANSACTION_onServiceOnline = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from the same process yields the local object, so calls skip parceling. Any
         * other binder is wrapped in a Proxy. A null binder gives null.
         */
        public static IServiceListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IServiceListener)) {
                return new Proxy(iBinder);
            }
            return (IServiceListener) queryLocalInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Codes 1 to 16777215 are the user call range (FIRST_CALL_TRANSACTION to
            // LAST_CALL_TRANSACTION), so only those must carry the token the proxy writes with
            // writeInterfaceToken. A missing or different descriptor makes enforceInterface throw.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            // This is IBinder.INTERFACE_TRANSACTION. It is answered with the descriptor before any
            // call code is dispatched.
            if (i == 1598968902) {
                parcel2.writeString(DESCRIPTOR);
                return true;
            } else if (i == 1) {
                onServiceOnline((BusinessServiceInfo) _Parcel.readTypedParcelable(parcel, BusinessServiceInfo.CREATOR), (TrustedDeviceInfo) _Parcel.readTypedParcelable(parcel, TrustedDeviceInfo.CREATOR));
                return true;
            } else if (i == 2) {
                // Java evaluates arguments left to right, so the int is read after both objects,
                // matching the write order in the proxy.
                onServiceOffline((BusinessServiceInfo) _Parcel.readTypedParcelable(parcel, BusinessServiceInfo.CREATOR), (TrustedDeviceInfo) _Parcel.readTypedParcelable(parcel, TrustedDeviceInfo.CREATOR), parcel.readInt());
                return true;
            } else if (i == 3) {
                onDeviceChanged((TrustedDeviceInfo) _Parcel.readTypedParcelable(parcel, TrustedDeviceInfo.CREATOR));
                return true;
            } else if (i == 4) {
                onServiceChanged((BusinessServiceInfo) _Parcel.readTypedParcelable(parcel, BusinessServiceInfo.CREATOR), (TrustedDeviceInfo) _Parcel.readTypedParcelable(parcel, TrustedDeviceInfo.CREATOR));
                return true;
            } else {
                // Unknown codes fall through to Binder, which handles the standard system
                // transactions.
                return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        /**
         * Sending side: marshals arguments in the same order the stub reads them.
         */
        public static class Proxy implements IServiceListener {
            private IBinder mRemote;

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IServiceListener.DESCRIPTOR;
            }

            @Override // com.xiaomi.continuity.networking.IServiceListener
            public void onServiceOnline(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IServiceListener.DESCRIPTOR);
                    _Parcel.writeTypedParcelable(obtain, businessServiceInfo, 0);
                    _Parcel.writeTypedParcelable(obtain, trustedDeviceInfo, 0);
                    // Flag 1 is FLAG_ONEWAY, so there is no reply parcel and the caller does not
                    // wait. Exceptions thrown by the listener never reach this caller.
                    this.mRemote.transact(1, obtain, null, 1);
                } finally {
                    // Recycled in finally so the parcel goes back to the pool even when transact
                    // throws.
                    obtain.recycle();
                }
            }

            @Override // com.xiaomi.continuity.networking.IServiceListener
            public void onServiceOffline(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo, int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IServiceListener.DESCRIPTOR);
                    _Parcel.writeTypedParcelable(obtain, businessServiceInfo, 0);
                    _Parcel.writeTypedParcelable(obtain, trustedDeviceInfo, 0);
                    obtain.writeInt(i);
                    this.mRemote.transact(2, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.xiaomi.continuity.networking.IServiceListener
            public void onDeviceChanged(TrustedDeviceInfo trustedDeviceInfo) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IServiceListener.DESCRIPTOR);
                    _Parcel.writeTypedParcelable(obtain, trustedDeviceInfo, 0);
                    this.mRemote.transact(3, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.xiaomi.continuity.networking.IServiceListener
            public void onServiceChanged(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IServiceListener.DESCRIPTOR);
                    _Parcel.writeTypedParcelable(obtain, businessServiceInfo, 0);
                    _Parcel.writeTypedParcelable(obtain, trustedDeviceInfo, 0);
                    this.mRemote.transact(4, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }

    /**
     * Nullable parcelable helpers shared by the stub and the proxy.
     */
    static class _Parcel {
        /**
         * Writes 1 and then the object, or just 0 for null, so a null argument arrives as null.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel out, T prc, int flags) {
            if (prc != null) {
                out.writeInt(1);
                prc.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }
        }

        static <T extends Parcelable> void writeTypedParcelable(Parcel obtain, T prc, int flags) {
                writeTypedObject(obtain, prc, flags);
        }

        private static <T> T readTypedObject(Parcel in, Parcelable.Creator<T> c) {
            // Any nonzero marker means an object follows.
            if (in.readInt() != 0) {
                return c.createFromParcel(in);
            }
            return null;
        }

        static <T> T readTypedParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
                return readTypedObject(parcel, creator);
        }
    }

    /**
     * No-op implementation. It has no binder, so asBinder returns null.
     */
    public static class Default implements IServiceListener {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.xiaomi.continuity.networking.IServiceListener
        public void onDeviceChanged(TrustedDeviceInfo trustedDeviceInfo) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.networking.IServiceListener
        public void onServiceChanged(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.networking.IServiceListener
        public void onServiceOffline(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo, int i) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.networking.IServiceListener
        public void onServiceOnline(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo) throws RemoteException {
        }
    }
}
