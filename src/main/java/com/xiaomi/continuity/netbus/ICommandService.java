package com.xiaomi.continuity.netbus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;

/**
 * Binder contract of the netbus command service used by ShellCommand. The call is one-way: the
 * command's output comes back through the ResultReceiver, code 0 with the output under "result",
 * any other code with the reason under "message".
 */
public interface ICommandService extends IInterface {
    String DESCRIPTOR = "com.xiaomi.continuity.netbus.ICommandService";

    void ExecCommand(String command, ResultReceiver resultReceiver) throws RemoteException;

    abstract class Stub extends Binder implements ICommandService {
        static final int TRANSACTION_ExecCommand = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICommandService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iIn = binder.queryLocalInterface(DESCRIPTOR);
            if (iIn instanceof ICommandService) {
                return (ICommandService) iIn;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements ICommandService {
            private final IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void ExecCommand(String command, ResultReceiver resultReceiver)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(command);
                    // A null receiver is written as a 0 marker; the service then has no way to
                    // answer.
                    data.writeTypedObject(resultReceiver, 0);
                    mRemote.transact(Stub.TRANSACTION_ExecCommand, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
