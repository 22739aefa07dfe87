/*
 * Carries one one-way notification whose payload is an Intent. asInterface returns the in-process
 * Stub or wraps a remote binder in a Proxy. The Proxy writes the token and a null-marked Intent;
 * Stub.onTransact checks the token, reads the Intent back and calls OnEventNotify. Default ignores
 * each notification.
 */
package com.xiaomi.continuity.netbus;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IEventListener extends IInterface {
   String DESCRIPTOR = "com.xiaomi.continuity.netbus.IEventListener";

   void OnEventNotify(Intent intent) throws RemoteException;

   public abstract static class Stub extends Binder implements IEventListener {
      static final int TRANSACTION_OnEventNotify = 1;

      public Stub() {
         this.attachInterface(this, "com.xiaomi.continuity.netbus.IEventListener");
      }

      public static IEventListener asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("com.xiaomi.continuity.netbus.IEventListener");
            return localInterface != null && localInterface instanceof IEventListener ? (IEventListener)localInterface : new IEventListener.Stub.Proxy(binder);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      /**
       * Code 1 is the only call. Codes 1 to 16777215 must carry this descriptor's token,
       * 1598968902 (IBinder.INTERFACE_TRANSACTION) returns the descriptor, and anything else falls
       * through to Binder. Code 1 returns true without writing a reply, since the call is one-way.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.xiaomi.continuity.netbus.IEventListener");
         }

         if (code != 1598968902) {
            if (code != 1) {
               return super.onTransact(code, data, reply, flags);
            } else {
               this.OnEventNotify((Intent)_Parcel.readTyped(data, Intent.CREATOR));
               return true;
            }
         } else {
            reply.writeString("com.xiaomi.continuity.netbus.IEventListener");
            return true;
         }
      }

      public static class Proxy implements IEventListener {
         private IBinder mRemote;

         public Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         /**
          * Sent with IBinder.FLAG_ONEWAY and no reply parcel, so the call returns without waiting
          * and the receiver's exceptions are not reported back. A null intent travels as a 0
          * marker and arrives as null.
          */
         public void OnEventNotify(Intent intent) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.xiaomi.continuity.netbus.IEventListener");
               _Parcel.writeTyped(data, intent, 0);
               this.mRemote.transact(1, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "com.xiaomi.continuity.netbus.IEventListener";
         }
      }
   }

   /**
    * Same marker framing as elsewhere in this package: 1 followed by the Intent's fields, or 0
    * alone for null. A reader must consume the marker first.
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

      private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
         return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
      }

      static Object readTyped(Parcel parcel, Parcelable.Creator creator) {
         return readTypedObject(parcel, creator);
      }

      static void writeTyped(Parcel parcel, Parcelable value, int flags) {
         writeTypedObject(parcel, value, flags);
      }
   }

   public static class Default implements IEventListener {
      public void OnEventNotify(Intent intent) throws RemoteException {
      }

      public IBinder asBinder() {
         return null;
      }
   }
}
