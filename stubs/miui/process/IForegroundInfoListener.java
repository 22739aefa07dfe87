// Stand-in for miui.process.IForegroundInfoListener (vendor framework, not on this machine): the binder callback told of each foreground app change.
package miui.process;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IForegroundInfoListener extends IInterface {
    String DESCRIPTOR = "miui.process.IForegroundInfoListener";

    void onForegroundInfoChanged(ForegroundInfo foregroundInfo) throws RemoteException;

    public static abstract class Stub extends Binder implements IForegroundInfoListener {
        static final int TRANSACTION_onForegroundInfoChanged = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object for same-process binders, otherwise a proxy. A null binder
         * gives null.
         */
        public static IForegroundInfoListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface instanceof IForegroundInfoListener) {
                return (IForegroundInfoListener) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onForegroundInfoChanged) {
                data.enforceInterface(DESCRIPTOR);
                ForegroundInfo info = data.readInt() != 0 ? ForegroundInfo.CREATOR.createFromParcel(data) : null;
                onForegroundInfoChanged(info);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IForegroundInfoListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onForegroundInfoChanged(ForegroundInfo foregroundInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (foregroundInfo != null) {
                        data.writeInt(1);
                        foregroundInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onForegroundInfoChanged, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
