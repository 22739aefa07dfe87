/*
 * Describes the calls a client makes to the networking service over Binder and turns each one into
 * a Parcel transaction. Stub is the base a service implementation extends, and its constructor
 * registers the object under DESCRIPTOR. asInterface then hands same-process callers that object
 * and wraps any other binder in a Proxy. Every Proxy method follows the same order: write the
 * interface token, write the arguments in declaration order, transact with the method's code,
 * rethrow any service exception, then read the result. The service must read and write in exactly
 * that order, since a parcel carries no field names.
 */
package com.xiaomi.continuity.networking;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.xiaomi.continuity.ServiceName;

import java.util.List;

/**
 * Binder contract of the networking service (trusted devices and the business services they
 * publish), used by NetworkingManager through its ServiceExecutor. Calls that act for the app pass
 * its package name last. Results are returned directly, except getTrustedDeviceListAsync, which
 * answers through the ResultReceiver (code 0 with the list under "data").
 *
 * <p>Int results are 0 on success and a networking error code otherwise.
 */
public interface INetworkingManager extends IInterface {
    /**
     * Must match on both ends; enforceInterface rejects a call whose token differs.
     */
    String DESCRIPTOR = "com.xiaomi.continuity.networking.INetworkingManager";

    /**
     * A property of a trusted device, see PropertyType.
     */
    int getIntProperty(String deviceId, int propertyId, String packageName) throws RemoteException;

    /**
     * Returns null when the service replies with a null string, so callers check before use.
     */
    String getStringProperty(String deviceId, int propertyId, String packageName)
            throws RemoteException;

    /**
     * Sends only the interface token, with no device id and no package name; the reply holds one
     * TrustedDeviceInfo or a null marker.
     */
    TrustedDeviceInfo getLocalDeviceInfo() throws RemoteException;

    /**
     * Looks one device up by id; the Proxy returns null when the service writes no object.
     */
    TrustedDeviceInfo getTrustedDeviceInfo(String deviceId) throws RemoteException;

    /**
     * The reply list may be null as well as empty, because createTypedArrayList yields null when
     * the service writes a length of -1.
     */
    List<TrustedDeviceInfo> getTrustedDeviceList() throws RemoteException;

    /**
     * @param filter a ServiceFilter in its JSON form, or null for every device
     */
    List<TrustedDeviceInfo> getTrustedDeviceListByFilter(String filter) throws RemoteException;

    /**
     * Starts the query and returns at once; the list arrives through resultReceiver.
     *
     * @param deviceFilter a TrustedDeviceFilter in its string form, or null
     * @return 0 when the query was accepted
     */
    int getTrustedDeviceListAsync(String filter, String deviceFilter,
                                  ResultReceiver resultReceiver) throws RemoteException;

    /**
     * Sent as an int followed by a string. The V2 form appends a DeviceFilter and has its own
     * transaction code, so both forms can exist side by side on the wire.
     */
    int updateNetworkingPolicy(int policy, String policyInfo) throws RemoteException;

    int updateNetworkingPolicyV2(int policy, String policyInfo, DeviceFilter deviceFilter)
            throws RemoteException;

    /**
     * serviceName travels here as a typed Parcelable, while getServiceInfoList takes the name as a
     * plain string.
     */
    BusinessServiceInfo getServiceInfo(String deviceId, ServiceName serviceName)
            throws RemoteException;

    List<BusinessServiceInfo> getServiceInfoList(String serviceName) throws RemoteException;

    int addServiceInfo(BusinessServiceInfo serviceInfo, String packageName) throws RemoteException;

    /**
     * The option sits between the service info and the package name, so this layout differs from
     * addServiceInfo's, not only its transaction code.
     */
    int addServiceInfoV2(BusinessServiceInfo serviceInfo, ServiceInfoOption option,
                         String packageName) throws RemoteException;

    /**
     * Same argument layout as addServiceInfo; only the transaction code tells the service to
     * remove rather than add.
     */
    int removeServiceInfo(BusinessServiceInfo serviceInfo, String packageName)
            throws RemoteException;

    /**
     * @param filter a ServiceFilter in its JSON form, or null for every service
     */
    int addServiceListener(String filter, IServiceListener listener) throws RemoteException;

    /**
     * Sends only the listener's binder, with no filter, and returns no result code; a failure
     * surfaces only as an exception.
     */
    void removeServiceListener(IServiceListener listener) throws RemoteException;

    int setNetworkingType(int networkingType) throws RemoteException;

    /**
     * Same as setNetworkingType; the token identifies the caller, so the service can drop its
     * setting when the caller dies.
     */
    int setNetworkingTypeV2(IBinder token, int networkingType) throws RemoteException;

    /**
     * Base for the service side: the object is both the Binder and the interface, so a
     * same-process caller of asInterface gets the implementation itself.
     */
    abstract class Stub extends Binder implements INetworkingManager {

        /**
         * Wire codes. The Proxy and the service must agree on them; renumbering breaks calls
         * across processes.
         */
        static final int TRANSACTION_getIntProperty = 1;
        /**
         * Codes follow the declaration order of the interface methods, 1 through 18, and each V2
         * method takes the code right after its first version.
         */
        static final int TRANSACTION_getStringProperty = 2;
        static final int TRANSACTION_getLocalDeviceInfo = 3;
        static final int TRANSACTION_getTrustedDeviceInfo = 4;
        static final int TRANSACTION_getTrustedDeviceList = 5;
        static final int TRANSACTION_getTrustedDeviceListByFilter = 6;
        static final int TRANSACTION_getTrustedDeviceListAsync = 7;
        static final int TRANSACTION_updateNetworkingPolicy = 8;
        static final int TRANSACTION_updateNetworkingPolicyV2 = 9;
        static final int TRANSACTION_getServiceInfo = 10;
        static final int TRANSACTION_getServiceInfoList = 11;
        static final int TRANSACTION_addServiceInfo = 12;
        static final int TRANSACTION_addServiceInfoV2 = 13;
        static final int TRANSACTION_removeServiceInfo = 14;
        static final int TRANSACTION_addServiceListener = 15;
        static final int TRANSACTION_removeServiceListener = 16;
        static final int TRANSACTION_setNetworkingType = 17;
        static final int TRANSACTION_setNetworkingTypeV2 = 18;

        public Stub() {
            // Registering under DESCRIPTOR makes queryLocalInterface on this object return it,
            // which is how asInterface detects a caller in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static INetworkingManager asInterface(IBinder binder) {
            // A null binder yields null rather than a Proxy around nothing.
            if (binder == null) {
                return null;
            }
            // Callers in the same process get the local object and skip parceling.
            IInterface iIn = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof check keeps a local object registered under this descriptor, but of
            // another type, from being cast; anything else is treated as remote.
            if (iIn instanceof INetworkingManager) {
                return (INetworkingManager) iIn;
            }
            // Each call wraps the binder in a new Proxy. A Proxy holds no state beyond the binder,
            // so two Proxies for one binder behave alike.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            // A Stub's binder is the Stub itself, while a Proxy returns the remote binder it
            // wraps.
            return this;
        }

        /**
         * Client side of each call. transact is called with flags 0 rather than FLAG_ONEWAY, so
         * every method blocks the calling thread until the service replies; a slow service stalls
         * that thread, UI thread included.
         */
        public static class Proxy implements INetworkingManager {
            private final IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of INetworkingManager; returns the same token that every call writes first.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getIntProperty(String deviceId, int propertyId, String packageName) throws RemoteException {
                // Both parcels come from a pool and must go back through recycle, which the
                // finally block does even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Written before the arguments because the receiving side reads and checks it
                    // first.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    _data.writeInt(propertyId);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_getIntProperty, _data, _reply, 0);
                    // Rethrows an exception written by the service before the result is read.
                    _reply.readException();
                    // The reply holds the exception header and then the int. Reading the int
                    // before readException would misread the header as the result.
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as getIntProperty; only the transaction code and the result type differ.
             */
            @Override
            public String getStringProperty(String deviceId, int propertyId, String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    _data.writeInt(propertyId);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_getStringProperty, _data, _reply, 0);
                    _reply.readException();
                    // Null when the service replied with a null string.
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public TrustedDeviceInfo getLocalDeviceInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLocalDeviceInfo, _data, _reply, 0);
                    _reply.readException();
                    // readTypedObject first reads a presence flag, so a missing device comes back
                    // as null rather than an exception.
                    TrustedDeviceInfo _result = _reply.readTypedObject(TrustedDeviceInfo.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public TrustedDeviceInfo getTrustedDeviceInfo(String deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    mRemote.transact(Stub.TRANSACTION_getTrustedDeviceInfo, _data, _reply, 0);
                    _reply.readException();
                    TrustedDeviceInfo _result = _reply.readTypedObject(TrustedDeviceInfo.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<TrustedDeviceInfo> getTrustedDeviceList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTrustedDeviceList, _data, _reply, 0);
                    _reply.readException();
                    // createTypedArrayList returns null for a written length of -1 and an empty
                    // list for length 0; callers must handle both.
                    List<TrustedDeviceInfo> _result = _reply.createTypedArrayList(TrustedDeviceInfo.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<TrustedDeviceInfo> getTrustedDeviceListByFilter(String filter) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null filter is written as a null string, and the service side reads it
                    // back as null.
                    _data.writeString(filter);
                    mRemote.transact(Stub.TRANSACTION_getTrustedDeviceListByFilter, _data, _reply, 0);
                    _reply.readException();
                    List<TrustedDeviceInfo> _result = _reply.createTypedArrayList(TrustedDeviceInfo.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getTrustedDeviceListAsync(String filter, String deviceFilter, ResultReceiver resultReceiver) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(filter);
                    // The two filters are written in this order and neither is checked here;
                    // either may be null.
                    _data.writeString(deviceFilter);
                    // Written as a Parcelable with a presence flag. A ResultReceiver carries its
                    // own binder, so the service can answer after this call has returned.
                    _data.writeTypedObject(resultReceiver, 0);
                    mRemote.transact(Stub.TRANSACTION_getTrustedDeviceListAsync, _data, _reply, 0);
                    _reply.readException();
                    // This int only says whether the query was accepted; the device list itself
                    // arrives later through the receiver.
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int updateNetworkingPolicy(int policy, String policyInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // policy precedes policyInfo; swapping them would make the service read a
                    // string where it expects an int.
                    _data.writeInt(policy);
                    _data.writeString(policyInfo);
                    mRemote.transact(Stub.TRANSACTION_updateNetworkingPolicy, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int updateNetworkingPolicyV2(int policy, String policyInfo, DeviceFilter deviceFilter) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(policy);
                    _data.writeString(policyInfo);
                    // deviceFilter goes last and may be null, in which case a zero presence flag
                    // is written in its place.
                    _data.writeTypedObject(deviceFilter, 0);
                    mRemote.transact(Stub.TRANSACTION_updateNetworkingPolicyV2, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public BusinessServiceInfo getServiceInfo(String deviceId, ServiceName serviceName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    // ServiceName is written as a typed object, so null is allowed and arrives as
                    // null.
                    _data.writeTypedObject(serviceName, 0);
                    mRemote.transact(Stub.TRANSACTION_getServiceInfo, _data, _reply, 0);
                    _reply.readException();
                    BusinessServiceInfo _result = _reply.readTypedObject(BusinessServiceInfo.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<BusinessServiceInfo> getServiceInfoList(String serviceName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Here the service name is a plain string, unlike getServiceInfo, which takes
                    // a ServiceName object.
                    _data.writeString(serviceName);
                    mRemote.transact(Stub.TRANSACTION_getServiceInfoList, _data, _reply, 0);
                    _reply.readException();
                    List<BusinessServiceInfo> _result = _reply.createTypedArrayList(BusinessServiceInfo.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int addServiceInfo(BusinessServiceInfo serviceInfo, String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The service info comes before the package name, and the service must read
                    // them in that order.
                    _data.writeTypedObject(serviceInfo, 0);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_addServiceInfo, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int addServiceInfoV2(BusinessServiceInfo serviceInfo, ServiceInfoOption option, String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedObject(serviceInfo, 0);
                    _data.writeTypedObject(option, 0);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_addServiceInfoV2, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int removeServiceInfo(BusinessServiceInfo serviceInfo, String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same layout as addServiceInfo; only the transaction code differs.
                    _data.writeTypedObject(serviceInfo, 0);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_removeServiceInfo, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int addServiceListener(String filter, IServiceListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(filter);
                    // writeStrongInterface writes the listener's binder, or null for a null
                    // listener, so the service gets an object it can call back across processes.
                    _data.writeStrongInterface(listener);
                    mRemote.transact(Stub.TRANSACTION_addServiceListener, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeServiceListener(IServiceListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the binder is sent, with no filter.
                    _data.writeStrongInterface(listener);
                    mRemote.transact(Stub.TRANSACTION_removeServiceListener, _data, _reply, 0);
                    // No result is read because this call returns nothing; a failure comes only as
                    // the exception rethrown here.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setNetworkingType(int networkingType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(networkingType);
                    mRemote.transact(Stub.TRANSACTION_setNetworkingType, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setNetworkingTypeV2(IBinder token, int networkingType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as a strong binder so the service holds a live reference to the
                    // caller's token; the networking type follows it in the parcel.
                    _data.writeStrongBinder(token);
                    _data.writeInt(networkingType);
                    mRemote.transact(Stub.TRANSACTION_setNetworkingTypeV2, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    // Here and in every method the reply is recycled before the data. The order
                    // does not matter; what matters is that both parcels go back to the pool.
                    _data.recycle();
                }
            }
        }
    }
}
