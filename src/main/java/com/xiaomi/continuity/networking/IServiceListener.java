/*
 * Defines a Binder callback contract through which a remote side reports that a business service
 * came online, went offline with an int reason, or changed, or that a trusted device changed.
 * Stub.asInterface turns an IBinder into a listener, either the in-process object or a Proxy. Each
 * Proxy method packs its arguments into a Parcel and sends it one-way, and Stub.onTransact on the
 * receiving side unpacks them in the same order and calls the matching method. _Parcel holds the
 * nullable-object encoding both sides share, and Default supplies empty handlers.
 */
package com.xiaomi.continuity.networking;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IServiceListener extends IInterface {
    /**
     * Every proxy call writes this as its first token, and the stub checks it before dispatch, so
     * both ends must use the same string.
     */
    public static final String DESCRIPTOR = "com.xiaomi.continuity.networking.IServiceListener";

    void onServiceOnline(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo deviceInfo) throws RemoteException;

    void onServiceOffline(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo deviceInfo, int reason) throws RemoteException;

    void onDeviceChanged(TrustedDeviceInfo deviceInfo) throws RemoteException;

    void onServiceChanged(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo deviceInfo) throws RemoteException;

    /**
     * Subclasses supply the four callbacks; incoming calls arrive at onTransact, which routes them
     * by code.
     */
    public static abstract class Stub extends Binder implements IServiceListener {
        /**
         * These codes are the ones the proxy passes to transact. A mismatch
         * dispatches a call to the wrong method.
         */
        static final int TRANSACTION_onDeviceChanged = 3;
        static final int TRANSACTION_onServiceChanged = 4;
        static final int TRANSACTION_onServiceOffline = 2;
        static final int TRANSACTION_onServiceOnline = 1;

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface find it, so
            // asInterface returns it directly for same-process callers instead of wrapping it in a
            // Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. When the binder lives in this process and implements the
         * interface, it is returned as is and calls become plain Java calls; otherwise a Proxy is
         * built that marshals each call.
         */
        public static IServiceListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IServiceListener)) {
                return new Proxy(iBinder);
            }
            return (IServiceListener) localInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry an interface token, so system codes such as
            // INTERFACE_TRANSACTION skip the check; enforceInterface throws on a mismatched token,
            // so such a call never reaches a callback.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code == TRANSACTION_onServiceOnline) {
                // Arguments are read in the order the Proxy wrote them, service info then device
                // info; either may come back null when its presence marker was zero.
                onServiceOnline(_Parcel.readTypedParcelable(data, BusinessServiceInfo.CREATOR), _Parcel.readTypedParcelable(data, TrustedDeviceInfo.CREATOR));
                return true;
            } else if (code == TRANSACTION_onServiceOffline) {
                // The reason int follows the two objects, as in Proxy.onServiceOffline; reading it
                // first would misparse the whole stream.
                onServiceOffline(_Parcel.readTypedParcelable(data, BusinessServiceInfo.CREATOR), _Parcel.readTypedParcelable(data, TrustedDeviceInfo.CREATOR), data.readInt());
                return true;
            } else if (code == TRANSACTION_onDeviceChanged) {
                onDeviceChanged(_Parcel.readTypedParcelable(data, TrustedDeviceInfo.CREATOR));
                return true;
            } else if (code == TRANSACTION_onServiceChanged) {
                onServiceChanged(_Parcel.readTypedParcelable(data, BusinessServiceInfo.CREATOR), _Parcel.readTypedParcelable(data, TrustedDeviceInfo.CREATOR));
                return true;
            } else {
                // Any other code falls back to Binder's own handling.
                return super.onTransact(code, data, reply, flags);
            }
        }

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
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IServiceListener.DESCRIPTOR);
                    _Parcel.writeTypedParcelable(data, businessServiceInfo, 0);
                    _Parcel.writeTypedParcelable(data, trustedDeviceInfo, 0);
                    // Flag 1 is IBinder.FLAG_ONEWAY: the call returns without waiting for the
                    // receiver, no reply parcel is used, and exceptions thrown by the callee do
                    // not reach this caller.
                    this.mRemote.transact(TRANSACTION_onServiceOnline, data, null, 1);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override // com.xiaomi.continuity.networking.IServiceListener
            public void onServiceOffline(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo, int reason) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IServiceListener.DESCRIPTOR);
                    _Parcel.writeTypedParcelable(data, businessServiceInfo, 0);
                    _Parcel.writeTypedParcelable(data, trustedDeviceInfo, 0);
                    // Written after both objects so the stub reads it last.
                    data.writeInt(reason);
                    this.mRemote.transact(TRANSACTION_onServiceOffline, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.xiaomi.continuity.networking.IServiceListener
            public void onDeviceChanged(TrustedDeviceInfo trustedDeviceInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IServiceListener.DESCRIPTOR);
                    _Parcel.writeTypedParcelable(data, trustedDeviceInfo, 0);
                    this.mRemote.transact(TRANSACTION_onDeviceChanged, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.xiaomi.continuity.networking.IServiceListener
            public void onServiceChanged(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IServiceListener.DESCRIPTOR);
                    _Parcel.writeTypedParcelable(data, businessServiceInfo, 0);
                    _Parcel.writeTypedParcelable(data, trustedDeviceInfo, 0);
                    this.mRemote.transact(TRANSACTION_onServiceChanged, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * Encodes a possibly null Parcelable as an int marker followed by its contents. For example, a
     * null device info becomes a single 0, and a present one becomes 1 followed by whatever its
     * writeToParcel emits.
     */
    static class _Parcel {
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

        private static <T> T readTypedObject(Parcel in, Parcelable.Creator<T> creator) {
            // Any nonzero marker counts as present. The creator must consume exactly what
            // writeToParcel wrote, or every later field shifts.
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            }
            return null;
        }

        static <T> T readTypedParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
                return readTypedObject(parcel, creator);
        }
    }

    /**
     * Every callback does nothing and asBinder returns null, so an instance has no binder to hand
     * to a remote side.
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
        public void onServiceOffline(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo, int reason) throws RemoteException {
        }

        @Override // com.xiaomi.continuity.networking.IServiceListener
        public void onServiceOnline(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo) throws RemoteException {
        }
    }
}
