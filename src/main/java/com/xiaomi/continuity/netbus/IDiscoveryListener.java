/*
 * Lets a discovery service report device events to a listener that may live in another process:
 * device found, lost or changed, position changed, and data received. It also lets the caller ask
 * the listener whether it has a feature, and wait for the answer. Stub.asInterface hands back the
 * in-process object or wraps a remote binder in a Proxy. Each Proxy method writes its arguments
 * into a Parcel and transacts them; Stub.onTransact reads them back in the same order and calls
 * the implementation. Every void callback is sent one-way. _Parcel frames nullable Parcelables,
 * and Default supplies no-op behaviour.
 */
package com.xiaomi.continuity.netbus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IDiscoveryListener extends IInterface {
   /**
    * Interface token written by every Proxy call and checked in onTransact; the string literal is
    * repeated throughout, so every copy must change together.
    */
   String DESCRIPTOR = "com.xiaomi.continuity.netbus.IDiscoveryListener";

   boolean hasFeature(String feature) throws RemoteException;

   void onDeviceFound(String id, DeviceInfo deviceInfo) throws RemoteException;

   void onDeviceFoundV2(String id, DeviceInfoV2 deviceInfo) throws RemoteException;

   /**
    * type is passed through as a raw int; nothing here checks its range.
    */
   void onDeviceInfoChanged(String id, int type, DeviceInfo deviceInfo) throws RemoteException;

   void onDeviceInfoChangedV2(String id, int type, DeviceInfoV2 deviceInfo) throws RemoteException;

   void onDeviceLost(String id, DeviceInfo deviceInfo) throws RemoteException;

   void onDeviceLostV2(String id, DeviceInfoV2 deviceInfo) throws RemoteException;

   void onDevicePositionChanged(String id, String deviceId, DevicePositionInfo positionInfo) throws RemoteException;

   void onReceiveData(String id, String deviceId, DiscoveryData discoveryData) throws RemoteException;

   public abstract static class Stub extends Binder implements IDiscoveryListener {
      /**
       * Proxy and the onTransact switch use literal numbers rather than these constants, so
       * renumbering means editing both, and two sides that disagree on a number misroute calls.
       */
      static final int TRANSACTION_hasFeature = 5;
      static final int TRANSACTION_onDeviceFound = 1;
      static final int TRANSACTION_onDeviceFoundV2 = 6;
      static final int TRANSACTION_onDeviceInfoChanged = 3;
      static final int TRANSACTION_onDeviceInfoChangedV2 = 8;
      static final int TRANSACTION_onDeviceLost = 2;
      static final int TRANSACTION_onDeviceLostV2 = 7;
      static final int TRANSACTION_onDevicePositionChanged = 9;
      static final int TRANSACTION_onReceiveData = 4;

      /**
       * Registering under the descriptor lets queryLocalInterface find this object, which lets
       * asInterface skip the Proxy within the same process.
       */
      public Stub() {
         this.attachInterface(this, "com.xiaomi.continuity.netbus.IDiscoveryListener");
      }

      /**
       * A null binder gives null; a binder belonging to this process gives the object itself; any
       * other binder gets a new Proxy on each call.
       */
      public static IDiscoveryListener asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("com.xiaomi.continuity.netbus.IDiscoveryListener");
            return localInterface != null && localInterface instanceof IDiscoveryListener ? (IDiscoveryListener)localInterface : new IDiscoveryListener.Stub.Proxy(binder);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      /**
       * Argument reads must follow the write order of the matching Proxy method exactly, e.g. for
       * code 3: a String, then an int, then a marker-prefixed DeviceInfo.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // 1 to 16777215 is IBinder's user call range (FIRST_CALL_TRANSACTION to
         // LAST_CALL_TRANSACTION); for these the caller's token must match before any argument is
         // read.
         if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.xiaomi.continuity.netbus.IDiscoveryListener");
         }

         // 1598968902 is IBinder.INTERFACE_TRANSACTION, the descriptor query; it lies outside the
         // range above, so no token check runs for it.
         if (code != 1598968902) {
            boolean result;
            switch (code) {
               case 1:
                  this.onDeviceFound(data.readString(), (DeviceInfo)_Parcel.readTyped(data, DeviceInfo.CREATOR));
                  break;
               case 2:
                  this.onDeviceLost(data.readString(), (DeviceInfo)_Parcel.readTyped(data, DeviceInfo.CREATOR));
                  break;
               case 3:
                  this.onDeviceInfoChanged(data.readString(), data.readInt(), (DeviceInfo)_Parcel.readTyped(data, DeviceInfo.CREATOR));
                  break;
               case 4:
                  this.onReceiveData(data.readString(), data.readString(), (DiscoveryData)_Parcel.readTyped(data, DiscoveryData.CREATOR));
                  break;
               case 5:
                  // The only two-way case: writeNoException must come before the int so that the
                  // Proxy's readException consumes it before readInt.
                  result = this.hasFeature(data.readString());
                  reply.writeNoException();
                  reply.writeInt(result ? 1 : 0);
                  break;
               case 6:
                  this.onDeviceFoundV2(data.readString(), (DeviceInfoV2)_Parcel.readTyped(data, DeviceInfoV2.CREATOR));
                  break;
               case 7:
                  this.onDeviceLostV2(data.readString(), (DeviceInfoV2)_Parcel.readTyped(data, DeviceInfoV2.CREATOR));
                  break;
               case 8:
                  this.onDeviceInfoChangedV2(data.readString(), data.readInt(), (DeviceInfoV2)_Parcel.readTyped(data, DeviceInfoV2.CREATOR));
                  break;
               case 9:
                  this.onDevicePositionChanged(data.readString(), data.readString(), (DevicePositionInfo)_Parcel.readTyped(data, DevicePositionInfo.CREATOR));
                  break;
               default:
                  // Unknown codes go to Binder's own handling, and its result is returned
                  // unchanged.
                  boolean handled = super.onTransact(code, data, reply, flags);
                  return handled;
            }

            // One-way callbacks write nothing to reply, because the Proxy sends them without a
            // reply parcel.
            return true;
         } else {
            reply.writeString("com.xiaomi.continuity.netbus.IDiscoveryListener");
            return true;
         }
      }

      /**
       * Used when the listener is remote; it holds only the remote binder.
       */
      public static class Proxy implements IDiscoveryListener {
         private IBinder mRemote;

         public Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "com.xiaomi.continuity.netbus.IDiscoveryListener";
         }

         /**
          * Blocks on code 5 with flags 0, rethrows any exception the remote wrote, then reads the
          * int. Both parcels are recycled in finally, so the value is read before recycling and
          * converted afterwards. A reply of 1 yields true and 0 yields false; any nonzero value
          * counts as true.
          */
         public boolean hasFeature(String feature) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean result;
            int value;
            try {
               data.writeInterfaceToken("com.xiaomi.continuity.netbus.IDiscoveryListener");
               data.writeString(feature);
               this.mRemote.transact(5, data, reply, 0);
               reply.readException();
               value = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            if (value != 0) {
               result = true;
            } else {
               result = false;
            }

            return result;
         }

         /**
          * Flag 1 is IBinder.FLAG_ONEWAY: transact returns without waiting, so exceptions thrown
          * by the listener never reach this caller. A null deviceInfo goes out as a 0 marker and
          * arrives as null.
          */
         public void onDeviceFound(String id, DeviceInfo deviceInfo) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.xiaomi.continuity.netbus.IDiscoveryListener");
               data.writeString(id);
               _Parcel.writeTyped(data, deviceInfo, 0);
               this.mRemote.transact(1, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onDeviceFoundV2(String id, DeviceInfoV2 deviceInfo) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.xiaomi.continuity.netbus.IDiscoveryListener");
               data.writeString(id);
               _Parcel.writeTyped(data, deviceInfo, 0);
               this.mRemote.transact(6, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         /**
          * Writes id, then type, then deviceInfo; Stub case 3 reads them in that order, so
          * reordering either side corrupts the call.
          */
         public void onDeviceInfoChanged(String id, int type, DeviceInfo deviceInfo) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.xiaomi.continuity.netbus.IDiscoveryListener");
               data.writeString(id);
               data.writeInt(type);
               _Parcel.writeTyped(data, deviceInfo, 0);
               this.mRemote.transact(3, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onDeviceInfoChangedV2(String id, int type, DeviceInfoV2 deviceInfo) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.xiaomi.continuity.netbus.IDiscoveryListener");
               data.writeString(id);
               data.writeInt(type);
               _Parcel.writeTyped(data, deviceInfo, 0);
               this.mRemote.transact(8, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onDeviceLost(String id, DeviceInfo deviceInfo) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.xiaomi.continuity.netbus.IDiscoveryListener");
               data.writeString(id);
               _Parcel.writeTyped(data, deviceInfo, 0);
               this.mRemote.transact(2, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onDeviceLostV2(String id, DeviceInfoV2 deviceInfo) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.xiaomi.continuity.netbus.IDiscoveryListener");
               data.writeString(id);
               _Parcel.writeTyped(data, deviceInfo, 0);
               this.mRemote.transact(7, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         /**
          * id is written before deviceId to match Stub case 9. Swapping them would raise no error
          * but would mix up the values.
          */
         public void onDevicePositionChanged(String id, String deviceId, DevicePositionInfo positionInfo) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.xiaomi.continuity.netbus.IDiscoveryListener");
               data.writeString(id);
               data.writeString(deviceId);
               _Parcel.writeTyped(data, positionInfo, 0);
               this.mRemote.transact(9, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onReceiveData(String id, String deviceId, DiscoveryData discoveryData) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.xiaomi.continuity.netbus.IDiscoveryListener");
               data.writeString(id);
               data.writeString(deviceId);
               _Parcel.writeTyped(data, discoveryData, 0);
               this.mRemote.transact(4, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }
      }
   }

   /**
    * Null-safe framing shared by Stub and Proxy: an int 1 followed by the object's own fields, or
    * a lone 0 for null.
    */
   public static class _Parcel {
      private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int flags) {
         if (value != null) {
            parcel.writeInt(1);
            value.writeToParcel(parcel, flags);
         } else {
            parcel.writeInt(0);
         }

      }

      /**
       * Reads the marker first. Nonzero lets the creator consume the following fields; zero yields
       * null and reads nothing more.
       */
      private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
         return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
      }

      /**
       * Raw-typed wrapper that accepts any Creator; the caller must cast the result to the type
       * that creator builds.
       */
      static Object readTyped(Parcel parcel, Parcelable.Creator creator) {
         return readTypedObject(parcel, creator);
      }

      static void writeTyped(Parcel parcel, Parcelable value, int flags) {
         writeTypedObject(parcel, value, flags);
      }
   }

   /**
    * No-op listener: hasFeature answers false, the callbacks ignore their arguments, and asBinder
    * returns null, so it has no binder to hand across processes.
    */
   public static class Default implements IDiscoveryListener {
      public IBinder asBinder() {
         return null;
      }

      public boolean hasFeature(String feature) throws RemoteException {
         return false;
      }

      public void onDeviceFound(String id, DeviceInfo deviceInfo) throws RemoteException {
      }

      public void onDeviceFoundV2(String id, DeviceInfoV2 deviceInfo) throws RemoteException {
      }

      public void onDeviceInfoChanged(String id, int type, DeviceInfo deviceInfo) throws RemoteException {
      }

      public void onDeviceInfoChangedV2(String id, int type, DeviceInfoV2 deviceInfo) throws RemoteException {
      }

      public void onDeviceLost(String id, DeviceInfo deviceInfo) throws RemoteException {
      }

      public void onDeviceLostV2(String id, DeviceInfoV2 deviceInfo) throws RemoteException {
      }

      public void onDevicePositionChanged(String id, String deviceId, DevicePositionInfo positionInfo) throws RemoteException {
      }

      public void onReceiveData(String id, String deviceId, DiscoveryData discoveryData) throws RemoteException {
      }
   }
}
