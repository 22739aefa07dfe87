/*
 * Defines a Binder interface with two calls, show and dismiss, where show hands over an
 * IShaderCallback that the other side can call back on. Stub is the receiving end: onTransact
 * checks the interface token, maps transaction codes 1 and 2 onto show and dismiss, and writes a
 * success header into the reply. ShaderProxy is the sending end: it writes the token and arguments
 * into a Parcel, makes a blocking transact, and rethrows any exception read from the reply.
 * asInterface chooses between the local Stub and a new proxy, and Default gives no-op methods.
 */
package com.miui.mishare.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IShader extends IInterface {
    String DESCRIPTOR = "com.miui.mishare.ui.IShader";

    void dismiss() throws RemoteException;

    void show(IShaderCallback iShaderCallback) throws RemoteException;

    abstract class Stub extends Binder implements IShader {
        /**
         * Transaction codes must match between Stub.onTransact and ShaderProxy; changing one side
         * alone sends calls to the wrong method.
         */
        static final int TRANSACTION_dismiss = 2;
        static final int TRANSACTION_show = 1;

        public Stub() {
            attachInterface(this, IShader.DESCRIPTOR);
        }

        public static IShader asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(IShader.DESCRIPTOR);
            // In the same process queryLocalInterface returns the Stub itself, so calls skip
            // parceling; otherwise the binder is wrapped in a new proxy on each call.
            return (iin == null || !(iin instanceof IShader)) ? new ShaderProxy(binder) : (IShader) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The range 1 to 16777215 is the user call range, so the token is checked for show and
            // dismiss but not for system codes such as INTERFACE_TRANSACTION.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(IShader.DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_show /* 1 */:
                    show(IShaderCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_dismiss /* 2 */:
                    dismiss();
                    break;
                case INTERFACE_TRANSACTION /* 1598968902 */:
                    reply.writeString(IShader.DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // Written only after a successful dispatch, so the proxy's readException finds a
            // success header.
            reply.writeNoException();
            return true;
        }

        private static class ShaderProxy implements IShader {
            private IBinder remote;

            ShaderProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.miui.mishare.ui.IShader
            public void dismiss() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IShader.DESCRIPTOR);
                    // Flags 0 make the call block until the receiver returns, so the reply holds
                    // the result header.
                    this.remote.transact(Stub.TRANSACTION_dismiss, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.ui.IShader
            public void show(IShaderCallback iShaderCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IShader.DESCRIPTOR);
                    data.writeStrongInterface(iShaderCallback);
                    this.remote.transact(Stub.TRANSACTION_show, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    class Default implements IShader {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.miui.mishare.ui.IShader
        public void dismiss() throws RemoteException {
        }

        @Override // com.miui.mishare.ui.IShader
        public void show(IShaderCallback iShaderCallback) throws RemoteException {
        }
    }
}
