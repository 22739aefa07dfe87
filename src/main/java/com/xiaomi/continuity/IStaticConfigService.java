/*
 * Binder interface with a single call, onNotify(Intent), which ContinuityListenerService
 * implements to receive notifications. Stub reads the Intent and calls the implementation. Proxy
 * writes the interface token, followed by the Intent as a typed value: an int flag and then the
 * Intent's contents, or only 0 when the Intent is null. _Parcel holds the read and write helpers
 * for that flag-prefixed form, used by both sides, and Default does nothing.
 */
package com.xiaomi.continuity;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IStaticConfigService extends IInterface {
    void onNotify(Intent intent) throws RemoteException;

    abstract class Stub extends Binder implements IStaticConfigService {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        static final int TRANSACTION_onNotify = 1;

        public static IStaticConfigService asInterface(IBinder obj) {
            if (obj == null) return null;

            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (iIn == null || !(iIn instanceof IStaticConfigService)) {
                return new Proxy(obj);
            }
            return (IStaticConfigService) iIn;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
            // Only call transactions carry the interface token. System codes skip the check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            if (code == TRANSACTION_onNotify) {
                // A leading 0 flag yields a null Intent, which is passed on as it is.
                Intent intent = _Parcel.readTypedValue(data, Intent.CREATOR);
                this.onNotify(intent);
                // Even with no return value, success is written so that the Proxy's readException
                // finds a status.
                reply.writeNoException();
                return true;
            }

            //unknown code
            return super.onTransact(code, data, reply, flag);
        }



        public static class Proxy implements IStaticConfigService {
            private IBinder mRemote;

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onNotify(Intent intent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedValue(_data, intent, 0);
                    // Flags 0 make this a blocking two-way call, so the caller waits until the
                    // stub has written its reply.
                    mRemote.transact(Stub.TRANSACTION_onNotify, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    String DESCRIPTOR = "com.xiaomi.continuity.IStaticConfigService";

    class Default implements IStaticConfigService {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onNotify(Intent intent) throws RemoteException {

        }
    }

    /**
     * The typed-value format is an int presence flag (1 or 0), followed by the object's own parcel
     * data only when the flag is 1.
     */
    class _Parcel {
        static <T> T readTypedValue(Parcel in, Parcelable.Creator<T> creator) {
            return readTypedObject(in, creator);
        }

        static <T extends Parcelable> void writeTypedValue(Parcel out, T value, int parcelableFlags) {
            writeTypedObject(out, value, parcelableFlags);
        }

        private static <T> T readTypedObject(Parcel in, Parcelable.Creator<T> creator) {
            // Any nonzero flag counts as present. 0 means the writer sent null, and no object data
            // follows.
            if ((0 != in.readInt())) {
                return creator.createFromParcel(in);
            }
            return null;
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel out, T val, int parcelableFlags) {
            if (val != null) {
                out.writeInt(1);
                val.writeToParcel(out, parcelableFlags);
            } else {
                out.writeInt(0);
            }
        }
    }
}
