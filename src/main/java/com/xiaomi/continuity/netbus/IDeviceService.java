/*
 * Defines a binder interface for asking another component for device, service, link-address, QoS
 * and position data, with a server-side Stub, a client-side Proxy and a Default whose methods do
 * nothing. A caller turns an IBinder into an IDeviceService through Stub.asInterface, which
 * returns the Stub itself when it lives in the same process or wraps a remote binder in a Proxy.
 * Each Proxy method writes the interface token and its arguments into a Parcel and sends a one-way
 * transaction. On the service side, Stub.onTransact reads the same fields in the same order and
 * calls the matching abstract method. No method returns a value: results come back through the
 * ResultReceiver that each call carries, and the _Parcel helpers encode that receiver and any
 * DeviceFilter with a marker for null.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;

/**
 * Every method returns void and answers only through its ResultReceiver; on the remote path the
 * call returns before the service has done any work.
 */
public interface IDeviceService extends android.os.IInterface {

    /**
     * Token written first into every proxy parcel and checked by onTransact through
     * enforceInterface; it is also the key that attachInterface registers and queryLocalInterface
     * looks up, so both ends must use exactly this string.
     */
    public final static String DESCRIPTOR = "com.xiaomi.continuity.netbus.IDeviceService";

    /**
     * Function to get device info
     * @param peerId         device id
     * @param callback       callback receives devices info
     */
    void getDeviceInfo(String peerId, ResultReceiver callback) throws RemoteException;

    /**
     * Function to get all device info
     * @param callback       callback receives devices info
     */
    void getAllDeviceList(ResultReceiver callback) throws RemoteException;

    /**
     * Function to get device list
     * @param serviceName    service name
     * @param callback       callback receives devices info
     */
    void getDeviceList(String serviceName, DeviceFilter filter, ResultReceiver
            callback) throws RemoteException;

    /**
     * Function to get service list
     * @param peerId         device id
     * @param callback       callback receives service info
     */
    void getServiceList(String peerId, ResultReceiver callback) throws RemoteException;

    /**
     * Function to get device link address
     * @param peerId         device id
     * @param connectionType connection type
     * @param serviceName    service name
     * @param callback       callback receives link info
     */
    void getDeviceLinkAddress(String peerId, int connectionType, String serviceName,
            ResultReceiver callback) throws RemoteException;

    /**
     * Function to get local device link address
     * @param connectionType connection type
     * @param serviceName    service name
     * @param callback       callback receives link info
     */
    void getLocalDeviceLinkAddress(
            int connectionType, String serviceName, ResultReceiver callback)
            throws RemoteException;

    /**
     * Function to get local device info
     * @param callback       callback receives local device info
     */
    void getLocalDeviceInfo(ResultReceiver callback) throws RemoteException;

    /**
     * Function to get device link address list
     * @param peerId         device id
     * @param serviceName    service name
     * @param callback       callback receives link info
     */
    void getDeviceLinkAddressList(String peerId, String serviceName, ResultReceiver
            callback) throws RemoteException;

    /**
     * Function to get device qos info
     * @param peerId         device id
     * @param connectionType connection type
     * @param serviceName    service name
     * @param callback       callback receives qos info
     */
    void getDeviceQosInfo(String peerId, int connectionType, String serviceName, ResultReceiver
            callback) throws RemoteException;

    /**
     * Function to get device info
     * @param peerId         device id
     * @param callback       callback receives devices info
     */
    void getDeviceInfoV2(String peerId, ResultReceiver callback) throws RemoteException;

    /**
     * Function to get all device info
     * @param callback       callback receives devices info
     */
    void getAllDeviceListV2(ResultReceiver callback) throws RemoteException;

    /**
     * Function to get device list
     * @param serviceName    service name
     * @param callback       callback receives devices info
     */
    void getDeviceListV2(
            String serviceName, DeviceFilter filter, ResultReceiver callback)
            throws RemoteException;

    /**
     * Function to get local device info
     * @param callback       callback receives local device info
     */
    void getLocalDeviceInfoV2(ResultReceiver callback) throws RemoteException;

    /**
     * Function to get device position
     * @param peerId         device id
     * @param positionMode   position mode
     * @param callback       callback receives position info
     */
    void getDevicePositionInfo(String peerId, int positionMode, ResultReceiver callback)
            throws RemoteException;

    /**
     * Encodes a Parcelable so that null survives the trip: an int 1 marks a present object and is
     * followed by its own fields, while 0 marks null and nothing follows it.
     */
    public static class _Parcel {
        /**
         * Reads the marker first and asks the creator for an object only when the marker is
         * nonzero, so a 0 yields null and no further data is read for that argument.
         */
        private static <T> T readTypedObject(
                android.os.Parcel parcel,
                android.os.Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                // The creator reads the object's fields from the current position, so the marker
                // has to be consumed before this call.
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        /**
         * Writes the marker and then, for a non-null value, the object's fields; parcelableFlags
         * is passed unchanged to writeToParcel, and every proxy passes 0.
         */
        private static <T extends android.os.Parcelable> void writeTypedObject(
                android.os.Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }

        /**
         * Wrapper that returns Object, so each onTransact case casts the result back to the class
         * whose CREATOR it supplied; a null result stays null through that cast.
         */
        static Object readTypedParcel(Parcel source, Parcelable.Creator<?> creator) {
            return readTypedObject(source, creator);
        }

        /**
         * Pass-through to writeTypedObject, used by the proxies for the receiver and, in the
         * device-list calls, for the DeviceFilter.
         */
        static void writeTypedParcel(
                Parcel dest, Parcelable value, int parcelableFlags) {
            writeTypedObject(dest, value, parcelableFlags);
        }

    }

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements
            IDeviceService {
        /**
         * Transaction codes are offsets from FIRST_CALL_TRANSACTION, which is 1, so getDeviceInfo
         * goes out as code 1 and getDevicePositionInfo as code 14. Proxy and onTransact must agree
         * on every value, or a call is decoded as another method's arguments.
         */
        static final int TRANSACTION_getDeviceInfo = (
                android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_getAllDeviceList = (
                android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_getDeviceList = (
                android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_getServiceList = (
                android.os.IBinder.FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_getDeviceLinkAddress = (
                android.os.IBinder.FIRST_CALL_TRANSACTION + 4);

        /**
         * Local link address uses offset 6 and local device info uses offset 5, which differs from
         * the order of declaration; only the numbers decide the code each end uses.
         */
        static final int TRANSACTION_getLocalDeviceLinkAddress = (
                android.os.IBinder.FIRST_CALL_TRANSACTION + 6);

        static final int TRANSACTION_getLocalDeviceInfo = (
                android.os.IBinder.FIRST_CALL_TRANSACTION + 5);

        static final int TRANSACTION_getDeviceLinkAddressList = (
                android.os.IBinder.FIRST_CALL_TRANSACTION + 7);

        static final int TRANSACTION_getDeviceQosInfo = (
                android.os.IBinder.FIRST_CALL_TRANSACTION + 8);

        /**
         * The four V2 calls use offsets 9 to 12, giving codes 10 to 13, and keep the same argument
         * layouts as the calls without V2.
         */
        static final int TRANSACTION_getDeviceInfoV2 = (
                android.os.IBinder.FIRST_CALL_TRANSACTION + 9);

        static final int TRANSACTION_getAllDeviceListV2 = (
                android.os.IBinder.FIRST_CALL_TRANSACTION + 10);

        static final int TRANSACTION_getDeviceListV2 = (
                android.os.IBinder.FIRST_CALL_TRANSACTION + 11);

        static final int TRANSACTION_getLocalDeviceInfoV2 = (
                android.os.IBinder.FIRST_CALL_TRANSACTION + 12);

        /**
         * Highest offset in use, 13, which gives code 14.
         */
        static final int TRANSACTION_getDevicePositionInfo = (
                android.os.IBinder.FIRST_CALL_TRANSACTION + 13);

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface hand it back to
            // callers in the same process, which is how asInterface skips the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.xiaomi.continuity.netbus.IDeviceService interface,
         * generating a proxy if needed.
         */
        public static com.xiaomi.continuity.netbus.IDeviceService asInterface(
                android.os.IBinder iBinder) {
            // A null binder gives a null service rather than a proxy, so callers must check the
            // result.
            if ((iBinder == null)) {
                return null;
            }
            // In the same process the lookup finds this Stub, and the caller then runs its methods
            // directly and synchronously, with no parceling; the instanceof check rejects some
            // other interface registered under the same descriptor.
            android.os.IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (((iInterface != null) && (iInterface instanceof com.xiaomi.continuity.netbus.IDeviceService))) {
                return ((com.xiaomi.continuity.netbus.IDeviceService) iInterface);
            }
            // A remote binder, or a local one that is not this interface, is wrapped so that every
            // call is marshalled and sent one-way.
            return new com.xiaomi.continuity.netbus.IDeviceService.Stub.Proxy(iBinder);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is its own binder, so the object passed to other processes and the one that
            // receives onTransact are the same.
            return this;
        }

        /**
         * Checks the token, decodes the arguments in exactly the order Proxy wrote them, and calls
         * the abstract method. Only the descriptor query writes to reply, which matches the
         * one-way calls that send no reply parcel; returning true marks the code as handled.
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Only codes in the call range carry a token, and system codes such as
            // INTERFACE_TRANSACTION do not, so the check is limited to that range.
            // enforceInterface rejects a parcel whose token differs from DESCRIPTOR before any
            // decoder below runs.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION
                    && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                // Answers a descriptor query with DESCRIPTOR; this is the only case here that
                // fills reply.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_getDeviceInfo: {
                    // Decode order mirrors Proxy.getDeviceInfo: a string, then the receiver marker
                    // and the receiver. A null peerId or a 0 marker arrives as null and is passed
                    // on unchanged.
                    java.lang.String peerId = data.readString();
                    java.lang.Object resultReceiver = _Parcel.readTypedParcel(data,
                            android.os.ResultReceiver.CREATOR);
                    this.getDeviceInfo(peerId, (android.os.ResultReceiver) resultReceiver);
                    return true;
                }
                case TRANSACTION_getAllDeviceList: {
                    java.lang.Object resultReceiver = _Parcel.readTypedParcel(data,
                            android.os.ResultReceiver.CREATOR);
                    this.getAllDeviceList((android.os.ResultReceiver) resultReceiver);
                    return true;
                }
                case TRANSACTION_getDeviceList: {
                    java.lang.String serviceName = data.readString();
                    // The filter comes before the receiver, each with its own 1 or 0 marker, so a
                    // null filter takes up a single int before the receiver is read.
                    java.lang.Object deviceFilter = _Parcel.readTypedParcel(data,
                            DeviceFilter.CREATOR);
                    java.lang.Object resultReceiver = _Parcel.readTypedParcel(data,
                            android.os.ResultReceiver.CREATOR);
                    // A cast of null succeeds, so a null filter or receiver reaches getDeviceList
                    // as null.
                    this.getDeviceList(serviceName, (DeviceFilter) deviceFilter,
                            (android.os.ResultReceiver) resultReceiver);
                    return true;
                }
                case TRANSACTION_getServiceList: {
                    java.lang.String peerId = data.readString();
                    java.lang.Object resultReceiver = _Parcel.readTypedParcel(data,
                            android.os.ResultReceiver.CREATOR);
                    this.getServiceList(peerId, (android.os.ResultReceiver) resultReceiver);
                    return true;
                }
                case TRANSACTION_getDeviceLinkAddress: {
                    java.lang.String peerId = data.readString();
                    // Layout: string peerId, int connectionType, string serviceName, receiver. For
                    // example, peerId "a", type 2, service "s" and a live receiver are read back
                    // as those same four values in that order.
                    int connectionType = data.readInt();
                    java.lang.String serviceName = data.readString();
                    java.lang.Object resultReceiver = _Parcel.readTypedParcel(data,
                            android.os.ResultReceiver.CREATOR);
                    this.getDeviceLinkAddress(peerId, connectionType, serviceName,
                            (android.os.ResultReceiver) resultReceiver);
                    return true;
                }
                case TRANSACTION_getLocalDeviceLinkAddress: {
                    // This call has no peerId, so the int comes first; reading a string here would
                    // shift every later field.
                    int connectionType = data.readInt();
                    java.lang.String serviceName = data.readString();
                    java.lang.Object resultReceiver = _Parcel.readTypedParcel(data,
                            android.os.ResultReceiver.CREATOR);
                    this.getLocalDeviceLinkAddress(connectionType, serviceName,
                            (android.os.ResultReceiver) resultReceiver);
                    return true;
                }
                case TRANSACTION_getLocalDeviceInfo: {
                    java.lang.Object resultReceiver = _Parcel.readTypedParcel(data,
                            android.os.ResultReceiver.CREATOR);
                    this.getLocalDeviceInfo((android.os.ResultReceiver) resultReceiver);
                    return true;
                }
                case TRANSACTION_getDeviceLinkAddressList: {
                    // Two strings in a row, peerId then serviceName; because both are strings,
                    // swapping them at either end would exchange the arguments without any error.
                    java.lang.String peerId = data.readString();
                    java.lang.String serviceName = data.readString();
                    java.lang.Object resultReceiver = _Parcel.readTypedParcel(data,
                            android.os.ResultReceiver.CREATOR);
                    this.getDeviceLinkAddressList(peerId, serviceName,
                            (android.os.ResultReceiver) resultReceiver);
                    return true;
                }
                case TRANSACTION_getDeviceQosInfo: {
                    // Same layout as getDeviceLinkAddress, under its own code.
                    java.lang.String peerId = data.readString();
                    int connectionType = data.readInt();
                    java.lang.String serviceName = data.readString();
                    java.lang.Object resultReceiver = _Parcel.readTypedParcel(data,
                            android.os.ResultReceiver.CREATOR);
                    this.getDeviceQosInfo(peerId, connectionType, serviceName,
                            (android.os.ResultReceiver) resultReceiver);
                    return true;
                }
                // The V2 cases decode exactly like the calls without V2; only the transaction code
                // decides which abstract method runs.
                case TRANSACTION_getDeviceInfoV2: {
                    java.lang.String peerId = data.readString();
                    java.lang.Object resultReceiver = _Parcel.readTypedParcel(data,
                            android.os.ResultReceiver.CREATOR);
                    this.getDeviceInfoV2(peerId, (android.os.ResultReceiver) resultReceiver);
                    return true;
                }
                case TRANSACTION_getAllDeviceListV2: {
                    java.lang.Object resultReceiver = _Parcel.readTypedParcel(data,
                            android.os.ResultReceiver.CREATOR);
                    this.getAllDeviceListV2((android.os.ResultReceiver) resultReceiver);
                    return true;
                }
                case TRANSACTION_getDeviceListV2: {
                    java.lang.String serviceName = data.readString();
                    java.lang.Object deviceFilter = _Parcel.readTypedParcel(data,
                            DeviceFilter.CREATOR);
                    java.lang.Object resultReceiver = _Parcel.readTypedParcel(data,
                            android.os.ResultReceiver.CREATOR);
                    this.getDeviceListV2(serviceName, (DeviceFilter) deviceFilter,
                            (android.os.ResultReceiver) resultReceiver);
                    return true;
                }
                case TRANSACTION_getLocalDeviceInfoV2: {
                    java.lang.Object resultReceiver = _Parcel.readTypedParcel(data,
                            android.os.ResultReceiver.CREATOR);
                    this.getLocalDeviceInfoV2((android.os.ResultReceiver) resultReceiver);
                    return true;
                }
                case TRANSACTION_getDevicePositionInfo: {
                    java.lang.String peerId = data.readString();
                    // positionMode is read as a plain int and passed on unchecked, so any range
                    // rule belongs to the implementation.
                    int positionMode = data.readInt();
                    java.lang.Object resultReceiver = _Parcel.readTypedParcel(data,
                            android.os.ResultReceiver.CREATOR);
                    this.getDevicePositionInfo(peerId, positionMode,
                            (android.os.ResultReceiver) resultReceiver);
                    return true;
                }
            }
            // Unknown codes, and system codes other than INTERFACE_TRANSACTION, go to Binder's
            // default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Facilitates communication with the remote end of the binder over IPC.
         */
        public static class Proxy implements IDeviceService {
            /**
             * Remote binder, set once in the constructor; every call transacts through it and
             * asBinder returns it.
             */
            private android.os.IBinder mRemote;

            public Proxy(android.os.IBinder mRemote) {
                this.mRemote = mRemote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of IDeviceService; returns the same token that each method writes first.
             */
            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void getDeviceInfo(java.lang.String peerId,
                    android.os.ResultReceiver resultReceiver)
                    throws android.os.RemoteException {
                // Parcels come from a pool; the finally block recycles this one even when transact
                // throws, and it must not be used after that.
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    // The token goes first because onTransact checks it before reading any
                    // argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(peerId);
                    // Flag 0 writes the receiver with no special parcelable flags; a null receiver
                    // becomes a single 0 marker, and the service then gets null.
                    _Parcel.writeTypedParcel(data, resultReceiver, 0);
                    // FLAG_ONEWAY with a null reply parcel means transact returns without waiting
                    // for the service, so this method never sees the outcome; the answer can
                    // arrive only later, through the receiver.
                    mRemote.transact(TRANSACTION_getDeviceInfo, data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void getAllDeviceList(android.os.ResultReceiver resultReceiver)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the receiver follows the token in this call.
                    _Parcel.writeTypedParcel(data, resultReceiver, 0);
                    mRemote.transact(TRANSACTION_getAllDeviceList, data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void getDeviceList(java.lang.String serviceName, DeviceFilter deviceFilter,
                    android.os.ResultReceiver resultReceiver)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(serviceName);
                    // The filter is written before the receiver, the order onTransact reads them
                    // in.
                    _Parcel.writeTypedParcel(data, deviceFilter, 0);
                    _Parcel.writeTypedParcel(data, resultReceiver, 0);
                    mRemote.transact(TRANSACTION_getDeviceList, data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void getServiceList(java.lang.String peerId,
                    android.os.ResultReceiver resultReceiver)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(peerId);
                    _Parcel.writeTypedParcel(data, resultReceiver, 0);
                    mRemote.transact(TRANSACTION_getServiceList, data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void getDeviceLinkAddress(java.lang.String peerId, int connectionType,
                    java.lang.String serviceName, android.os.ResultReceiver resultReceiver)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(peerId);
                    // Written between the two strings to match the read order in onTransact.
                    data.writeInt(connectionType);
                    data.writeString(serviceName);
                    _Parcel.writeTypedParcel(data, resultReceiver, 0);
                    mRemote.transact(TRANSACTION_getDeviceLinkAddress, data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void getLocalDeviceLinkAddress(int connectionType,
                    java.lang.String serviceName, android.os.ResultReceiver resultReceiver)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The int comes first here because this call has no peerId.
                    data.writeInt(connectionType);
                    data.writeString(serviceName);
                    _Parcel.writeTypedParcel(data, resultReceiver, 0);
                    mRemote.transact(TRANSACTION_getLocalDeviceLinkAddress, data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void getLocalDeviceInfo(android.os.ResultReceiver resultReceiver)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedParcel(data, resultReceiver, 0);
                    mRemote.transact(TRANSACTION_getLocalDeviceInfo, data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void getDeviceLinkAddressList(java.lang.String peerId,
                    java.lang.String serviceName, android.os.ResultReceiver resultReceiver)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(peerId);
                    // peerId is written before serviceName; onTransact reads them in that order.
                    data.writeString(serviceName);
                    _Parcel.writeTypedParcel(data, resultReceiver, 0);
                    mRemote.transact(TRANSACTION_getDeviceLinkAddressList, data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void getDeviceQosInfo(java.lang.String peerId, int connectionType,
                    java.lang.String serviceName, android.os.ResultReceiver resultReceiver)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(peerId);
                    // Same layout as getDeviceLinkAddress: string, int, string, receiver.
                    data.writeInt(connectionType);
                    data.writeString(serviceName);
                    _Parcel.writeTypedParcel(data, resultReceiver, 0);
                    mRemote.transact(TRANSACTION_getDeviceQosInfo, data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void getDeviceInfoV2(java.lang.String peerId,
                    android.os.ResultReceiver resultReceiver)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(peerId);
                    _Parcel.writeTypedParcel(data, resultReceiver, 0);
                    // Same layout as getDeviceInfo; only the code differs, and that code routes
                    // the call to getDeviceInfoV2.
                    mRemote.transact(TRANSACTION_getDeviceInfoV2, data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void getAllDeviceListV2(android.os.ResultReceiver resultReceiver)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedParcel(data, resultReceiver, 0);
                    mRemote.transact(TRANSACTION_getAllDeviceListV2, data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void getDeviceListV2(java.lang.String serviceName, DeviceFilter deviceFilter,
                    android.os.ResultReceiver resultReceiver)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(serviceName);
                    // The filter again comes before the receiver, as in getDeviceList.
                    _Parcel.writeTypedParcel(data, deviceFilter, 0);
                    _Parcel.writeTypedParcel(data, resultReceiver, 0);
                    mRemote.transact(TRANSACTION_getDeviceListV2, data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void getLocalDeviceInfoV2(android.os.ResultReceiver resultReceiver)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedParcel(data, resultReceiver, 0);
                    mRemote.transact(TRANSACTION_getLocalDeviceInfoV2, data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void getDevicePositionInfo(java.lang.String peerId, int positionMode,
                    android.os.ResultReceiver resultReceiver)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(peerId);
                    // positionMode goes after peerId and before the receiver, as onTransact
                    // expects.
                    data.writeInt(positionMode);
                    _Parcel.writeTypedParcel(data, resultReceiver, 0);
                    mRemote.transact(TRANSACTION_getDevicePositionInfo, data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * Default implementation for com.xiaomi.continuity.netbus.IDeviceService.
     */
    public class Default implements com.xiaomi.continuity.netbus.IDeviceService {
        /**
         * Every method in this class has an empty body, so calls are accepted and dropped and
         * nothing is ever sent to the receiver.
         */
        @Override
        public void getDeviceInfo(java.lang.String peerId,
                android.os.ResultReceiver resultReceiver) throws android.os.RemoteException {
        }

        @Override
        public void getAllDeviceList(android.os.ResultReceiver resultReceiver)
                throws android.os.RemoteException {
        }

        @Override
        public void getDeviceList(java.lang.String serviceName, DeviceFilter deviceFilter,
                android.os.ResultReceiver resultReceiver) throws android.os.RemoteException {
        }

        @Override
        public void getServiceList(java.lang.String peerId, android.os.ResultReceiver callback)
                throws android.os.RemoteException {
        }

        @Override
        public void getDeviceLinkAddress(java.lang.String peerId, int connectionType,
                java.lang.String serviceName, android.os.ResultReceiver callback)
                throws android.os.RemoteException {
        }

        @Override
        public void getLocalDeviceLinkAddress(int connectionType,
                java.lang.String serviceName, android.os.ResultReceiver callback)
                throws android.os.RemoteException {
        }

        @Override
        public void getLocalDeviceInfo(android.os.ResultReceiver callback)
                throws android.os.RemoteException {
        }

        @Override
        public void getDeviceLinkAddressList(java.lang.String peerId,
                java.lang.String serviceName, android.os.ResultReceiver callback)
                throws android.os.RemoteException {
        }

        @Override
        public void getDeviceQosInfo(java.lang.String peerId, int connectionType,
                java.lang.String serviceName, android.os.ResultReceiver callback)
                throws android.os.RemoteException {
        }

        @Override
        public void getDeviceInfoV2(java.lang.String peerId,
                android.os.ResultReceiver resultReceiver) throws android.os.RemoteException {
        }

        @Override
        public void getAllDeviceListV2(android.os.ResultReceiver resultReceiver)
                throws android.os.RemoteException {
        }

        @Override
        public void getDeviceListV2(java.lang.String serviceName, DeviceFilter deviceFilter,
                android.os.ResultReceiver resultReceiver) throws android.os.RemoteException {
        }

        @Override
        public void getLocalDeviceInfoV2(android.os.ResultReceiver resultReceiver)
                throws
                android.os.RemoteException {
        }

        @Override
        public void getDevicePositionInfo(java.lang.String peerId, int positionMode,
                android.os.ResultReceiver resultReceiver)
                throws
                android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            // No binder backs this object, so asBinder returns null and it cannot be passed to
            // another process.
            return null;
        }
    }
}
