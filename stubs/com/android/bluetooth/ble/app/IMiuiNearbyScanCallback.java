// Stand-in for com.android.bluetooth.ble.app.IMiuiNearbyScanCallback (vendor Bluetooth service interface, not on this machine): the scan callback binder.
package com.android.bluetooth.ble.app;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMiuiNearbyScanCallback extends IInterface {
    String DESCRIPTOR = "com.android.bluetooth.ble.app.IMiuiNearbyScanCallback";

    void onScanStart() throws RemoteException;

    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) throws RemoteException;

    void onScanStop() throws RemoteException;

    public static abstract class Stub extends Binder implements IMiuiNearbyScanCallback {
        static final int TRANSACTION_onScanStart = 1;
        static final int TRANSACTION_onDeviceFound = 2;
        static final int TRANSACTION_onScanStop = 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object for same-process binders, otherwise a proxy. A null binder
         * gives null.
         */
        public static IMiuiNearbyScanCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface instanceof IMiuiNearbyScanCallback) {
                return (IMiuiNearbyScanCallback) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onScanStart:
                    data.enforceInterface(DESCRIPTOR);
                    onScanStart();
                    return true;
                case TRANSACTION_onDeviceFound:
                    data.enforceInterface(DESCRIPTOR);
                    BluetoothDevice device = data.readInt() != 0
                            ? BluetoothDevice.CREATOR.createFromParcel(data) : null;
                    int rssi = data.readInt();
                    onDeviceFound(device, rssi, data.createByteArray());
                    return true;
                case TRANSACTION_onScanStop:
                    data.enforceInterface(DESCRIPTOR);
                    onScanStop();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMiuiNearbyScanCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onScanStart() throws RemoteException {
                call(TRANSACTION_onScanStart, Parcel.obtain());
            }

            @Override
            public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                if (device != null) {
                    data.writeInt(1);
                    device.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                data.writeInt(rssi);
                data.writeByteArray(scanRecord);
                send(TRANSACTION_onDeviceFound, data);
            }

            @Override
            public void onScanStop() throws RemoteException {
                call(TRANSACTION_onScanStop, Parcel.obtain());
            }

            private void call(int code, Parcel data) throws RemoteException {
                data.writeInterfaceToken(DESCRIPTOR);
                send(code, data);
            }

            // Callbacks are one-way: the service never waits on the app.
            private void send(int code, Parcel data) throws RemoteException {
                try {
                    mRemote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
