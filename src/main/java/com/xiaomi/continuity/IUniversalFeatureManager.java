/*
 * Binder interface with one call, getErrMsgMap, which returns a Bundle. Proxy sends only the
 * interface token, then reads the status followed by the flag-prefixed Bundle, which is null when
 * the flag is 0. Stub calls the implementation and writes the status followed by the Bundle in
 * that same flag-prefixed form. asInterface returns the local object within the same process and a
 * Proxy otherwise. _Parcel supplies the typed read and write helpers, and Default returns null.
 */
package com.xiaomi.continuity;

public interface IUniversalFeatureManager extends android.os.IInterface{
    public static abstract class Stub extends android.os.Binder implements com.xiaomi.continuity.IUniversalFeatureManager {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.xiaomi.continuity.IUniversalFeatureManager asInterface(android.os.IBinder obj){
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (iIn == null || !(iIn instanceof IUniversalFeatureManager)) {
                return new Proxy(obj);
            }
            return ((com.xiaomi.continuity.IUniversalFeatureManager) iIn);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * FIRST_CALL_TRANSACTION + 0 gives code 1, the value Proxy passes to transact.
         */
        static final int TRANSACTION_getErrMsgMap = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Same range as FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION. System transactions
            // carry no token.
            if ((code >= 0x01) && (code <= 0xFFFFFF)) {
                data.enforceInterface(DESCRIPTOR);
            }

            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            if (code == TRANSACTION_getErrMsgMap) {
                android.os.Bundle errMsgMap = this.getErrMsgMap();
                reply.writeNoException();
                // PARCELABLE_WRITE_RETURN_VALUE tells the Parcelable it is being written as a
                // return value. A null Bundle is written as flag 0 alone.
                _Parcel.writeTypedValue(reply, errMsgMap, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IUniversalFeatureManager {
            private android.os.IBinder mRemote;

            public Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public android.os.Bundle getErrMsgMap() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The request has no arguments beyond the token.
                    mRemote.transact(Stub.TRANSACTION_getErrMsgMap, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence flag first, and creates a Bundle from the reply only when
                    // the flag is nonzero.
                    _result = _Parcel.readTypedValue(_reply, android.os.Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }

    public static final java.lang.String DESCRIPTOR = "com.xiaomi.continuity.IUniversalFeatureManager";

    android.os.Bundle getErrMsgMap() throws android.os.RemoteException;

    /**
     * Helpers for the flag-prefixed typed-value format. Stub writes its reply and Proxy reads it
     * with this same pair.
     */
    public static class _Parcel {
        static <T> T readTypedValue(android.os.Parcel in, android.os.Parcelable.Creator<T> creator) {
            return readTypedObject(in, creator);
        }

        static <T extends android.os.Parcelable> void writeTypedValue(android.os.Parcel out, T value, int parcelableFlags) {
            writeTypedObject(out, value, parcelableFlags);
        }

        private static <T> T readTypedObject(android.os.Parcel in, android.os.Parcelable.Creator<T> creator) {
            if ((0 != in.readInt())) {
                return creator.createFromParcel(in);
            } else {
                return null;
            }
        }

        private static <T extends android.os.Parcelable> void writeTypedObject(android.os.Parcel out, T val, int parcelableFlags) {
            if (val != null) {
                out.writeInt(1);
                val.writeToParcel(out, parcelableFlags);
            } else {
                out.writeInt(0);
            }
        }
    }

    /**
     * Fallback implementation with no binder. getErrMsgMap returns null.
     */
    public static class Default implements com.xiaomi.continuity.IUniversalFeatureManager {
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override
        public android.os.Bundle getErrMsgMap() throws android.os.RemoteException {
            return null;
        }
    }
}
