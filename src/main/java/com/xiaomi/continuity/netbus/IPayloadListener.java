/*
 * Delivers one-way byte payloads tagged with a String id. The Proxy writes the token, the id and
 * the byte array, then transacts code 1 without waiting. The Stub checks the token, reads the id
 * and then the bytes, and calls onReceivePayload. asInterface picks the local Stub for an
 * in-process binder and a Proxy otherwise; Default drops every payload.
 */
package com.xiaomi.continuity.netbus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPayloadListener extends IInterface {
   String DESCRIPTOR = "com.xiaomi.continuity.netbus.IPayloadListener";

   void onReceivePayload(String id, byte[] payload) throws RemoteException;

   public abstract static class Stub extends Binder implements IPayloadListener {
      static final int TRANSACTION_onReceivePayload = 1;

      public Stub() {
         this.attachInterface(this, "com.xiaomi.continuity.netbus.IPayloadListener");
      }

      public static IPayloadListener asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("com.xiaomi.continuity.netbus.IPayloadListener");
            return localInterface != null && localInterface instanceof IPayloadListener ? (IPayloadListener)localInterface : new IPayloadListener.Stub.Proxy(binder);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.xiaomi.continuity.netbus.IPayloadListener");
         }

         if (code != 1598968902) {
            if (code != 1) {
               return super.onTransact(code, data, reply, flags);
            } else {
               // createByteArray reads the length-prefixed array that writeByteArray wrote, so a
               // null payload arrives as null rather than as an empty array.
               this.onReceivePayload(data.readString(), data.createByteArray());
               return true;
            }
         } else {
            reply.writeString("com.xiaomi.continuity.netbus.IPayloadListener");
            return true;
         }
      }

      public static class Proxy implements IPayloadListener {
         private IBinder mRemote;

         public Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "com.xiaomi.continuity.netbus.IPayloadListener";
         }

         /**
          * Flag 1 (FLAG_ONEWAY) means transact returns without a reply. The whole payload is
          * written into the parcel first, so one too large for the Binder transaction buffer makes
          * transact throw instead of being delivered.
          */
         public void onReceivePayload(String id, byte[] payload) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.xiaomi.continuity.netbus.IPayloadListener");
               data.writeString(id);
               data.writeByteArray(payload);
               this.mRemote.transact(1, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }
      }
   }

   public static class Default implements IPayloadListener {
      public IBinder asBinder() {
         return null;
      }

      public void onReceivePayload(String id, byte[] payload) throws RemoteException {
      }
   }
}
