/*
 * Defines the callback channel for IShader.show: the shader side reports readiness with
 * onShaderReady and closing with onDismiss. Stub decodes codes 1 and 2 into those methods after
 * checking the interface token, while ShaderCallbackProxy sends them as one-way transactions that
 * return without waiting. Since one-way calls have no reply, onTransact writes no success header
 * for them, and asInterface picks the local Stub in-process or a proxy otherwise. Default is a
 * no-op implementation.
 */
package com.miui.mishare.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IShaderCallback extends IInterface {
    String DESCRIPTOR = "com.miui.mishare.ui.IShaderCallback";

    void onDismiss() throws RemoteException;

    void onShaderReady() throws RemoteException;

    abstract class Stub extends Binder implements IShaderCallback {
        /**
         * These codes must agree with the ones ShaderCallbackProxy sends; IShader uses the same
         * numbers for its own, separate interface.
         */
        static final int TRANSACTION_onDismiss = 2;
        static final int TRANSACTION_onShaderReady = 1;

        public Stub() {
            attachInterface(this, IShaderCallback.DESCRIPTOR);
        }

        public static IShaderCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(IShaderCallback.DESCRIPTOR);
            // A binder from the same process yields the Stub itself; a remote binder gets a fresh
            // ShaderCallbackProxy.
            return (localInterface == null || !(localInterface instanceof IShaderCallback)) ? new ShaderCallbackProxy(iBinder) : (IShaderCallback) localInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(IShaderCallback.DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_onShaderReady /* 1 */:
                    onShaderReady();
                    break;
                case TRANSACTION_onDismiss /* 2 */:
                    onDismiss();
                    break;
                case INTERFACE_TRANSACTION /* 1598968902 */:
                    // Interface queries are synchronous, so this reply exists and receives the
                    // descriptor.
                    reply.writeString(IShaderCallback.DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // No writeNoException here, unlike IShader.Stub, because both callbacks arrive one-way
            // and the sender reads no reply.
            return true;
        }

        private static class ShaderCallbackProxy implements IShaderCallback {
            private IBinder remote;

            ShaderCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.miui.mishare.ui.IShaderCallback
            public void onShaderReady() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IShaderCallback.DESCRIPTOR);
                    // A null reply with flag 1 (FLAG_ONEWAY) sends the call without blocking, so a
                    // failure inside the receiver's onShaderReady is not reported back here.
                    this.remote.transact(Stub.TRANSACTION_onShaderReady, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.mishare.ui.IShaderCallback
            public void onDismiss() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IShaderCallback.DESCRIPTOR);
                    // Same one-way pattern as onShaderReady; the caller gets no confirmation that
                    // onDismiss ran.
                    this.remote.transact(Stub.TRANSACTION_onDismiss, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    class Default implements IShaderCallback {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.miui.mishare.ui.IShaderCallback
        public void onShaderReady() throws RemoteException {
        }

        @Override // com.miui.mishare.ui.IShaderCallback
        public void onDismiss() throws RemoteException {
        }
    }
}
