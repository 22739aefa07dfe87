/*
 * Binder interface for cast events (init, connect, disconnect, failure) sent between processes.
 * Stub runs on the receiving side and turns incoming transactions back into method calls, while
 * Proxy runs on the calling side and packs each call into a Parcel for a blocking transact. Both
 * sides must agree on the descriptor, the transaction codes and the order of written values. For
 * connect and disconnect the device is an output: the receiver fills a fresh object and the proxy
 * copies it back into the caller's instance. Default is a do-nothing implementation.
 */
package com.drariro.sdk.cast;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Drariro Cast Callback
 *
 */
public interface IDrariRoCastCallback extends IInterface {
    void onInit() throws RemoteException;

    void onConnected(DrariRoDevice device, int source) throws RemoteException;

    void onDisconnected(DrariRoDevice device, int reason) throws RemoteException;

    void onFailure(int errcode, int errKeyCode) throws RemoteException;

    abstract class Stub extends Binder implements IDrariRoCastCallback {
        /**
         * Every proxy method writes this same literal as the interface token, so changing one
         * without the other makes enforceInterface reject the calls.
         */
        private static final String DESCRIPTOR = "com.drariro.sdk.cast.IDrariRoCastCallback";
        /**
         * Stub and Proxy share these codes, so renumbering one side alone breaks dispatch.
         */
        static final int TRANSACTION_onInit = 1;
        static final int TRANSACTION_onConnected = 2;
        static final int TRANSACTION_onDisconnected = 3;
        static final int TRANSACTION_onFailure = 4;

        /**
         * Registering itself lets asInterface on a binder in the same process return this object
         * directly instead of a proxy.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when queryLocalInterface finds one, and
         * otherwise a Proxy wrapping the remote binder.
         */
        public static IDrariRoCastCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
                return iin != null && iin instanceof IDrariRoCastCallback ? (IDrariRoCastCallback) iin : new Stub.Proxy(binder);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the descriptor query by writing DESCRIPTOR.
                case 1598968902: //INTERFACE_TRANSACTION
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onInit:
                    data.enforceInterface(DESCRIPTOR);
                    this.onInit();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onConnected:
                    data.enforceInterface(DESCRIPTOR);
                    // The incoming parcel carries only the int source. The device starts empty, is
                    // filled by the implementation, and is sent back after a 1 marker that the
                    // proxy checks before reading it.
                    DrariRoDevice device = new DrariRoDevice();
                    int from = data.readInt();
                    this.onConnected(device, from);
                    reply.writeNoException();
                    reply.writeInt(1);
                    device.writeToParcel(reply, 1);
                    return true;
                case TRANSACTION_onDisconnected: //TRANSACTION_onDisconnected
                    data.enforceInterface(DESCRIPTOR);
                    DrariRoDevice disconnectedDevice = new DrariRoDevice();
                    int reason = data.readInt();
                    this.onDisconnected(disconnectedDevice, reason);
                    reply.writeNoException();
                    reply.writeInt(1);
                    disconnectedDevice.writeToParcel(reply, 1);
                    return true;
                case TRANSACTION_onFailure: //TRANSACTION_onFailure
                    data.enforceInterface(DESCRIPTOR);
                    int errcode = data.readInt();
                    int errKeyCode = data.readInt();
                    this.onFailure(errcode, errKeyCode);
                    reply.writeNoException();
                    return true;
                // Unknown codes go to Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Only the first non-null implementation is stored; later calls return false and leave it
         * unchanged.
         */
        public static boolean setDefaultImpl(IDrariRoCastCallback impl) {
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IDrariRoCastCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        private static class Proxy implements IDrariRoCastCallback {
            private IBinder mRemote;
            /**
             * Consulted only when transact returns false, meaning the remote side did not handle
             * the code.
             */
            public static IDrariRoCastCallback sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onInit() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.drariro.sdk.cast.IDrariRoCastCallback");
                    // Flags 0 makes a blocking call that waits for the reply.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_onInit, _data, _reply, 0);
                    // If the remote did not handle the call, fall back to the default
                    // implementation and skip reading the reply.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onInit();
                        return;
                    }

                    // Rethrows any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Parcels are taken from a pool and handed back in finally, even when transact
                    // or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void onConnected(DrariRoDevice device, int from) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.drariro.sdk.cast.IDrariRoCastCallback");
                    // Only the int is sent, never the device, which matches the stub building its
                    // own device.
                    _data.writeInt(from);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_onConnected,
                            _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onConnected(device, from);
                        return;
                    }

                    _reply.readException();
                    // A nonzero marker means the stub wrote the device back, and its fields are
                    // read into the caller's object.
                    if (0 != _reply.readInt()) {
                        device.readFromParcel(_reply);
                    }

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void onDisconnected(DrariRoDevice device, int reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.drariro.sdk.cast.IDrariRoCastCallback");
                    _data.writeInt(reason);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_onDisconnected,
                            _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onDisconnected(device, reason);
                        return;
                    }

                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        device.readFromParcel(_reply);
                    }

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void onFailure(int errcode, int errKeyCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.drariro.sdk.cast.IDrariRoCastCallback");
                    // errcode goes first, then errKeyCode, in the order the stub reads them.
                    _data.writeInt(errcode);
                    _data.writeInt(errKeyCode);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_onFailure, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFailure(errcode, errKeyCode);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }

    /**
     * No-op implementation whose asBinder returns null, so no binder backs it.
     */
    class Default implements IDrariRoCastCallback {
        public void onInit() throws RemoteException {
        }

        public void onConnected(DrariRoDevice device, int from) throws RemoteException {
        }

        public void onDisconnected(DrariRoDevice device, int reason) throws RemoteException {
        }

        public void onFailure(int errcode, int errKeyCode) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
