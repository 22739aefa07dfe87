/*
 * Defines a Binder control interface through which a client drives a sharing service: it registers
 * or unregisters an IOneHopShareCallback, starts a send, answers a confirmation, cancels, and
 * reports visibility and the end of its UI. ServiceProxy sends each call synchronously and waits
 * for the reply. On the service side, Stub.onTransact checks the token, decodes the arguments,
 * runs the implementation and writes a no-exception header, which ServiceProxy reads back.
 * Registering sends the callback's binder, which the stub turns back into an IOneHopShareCallback,
 * giving the service side an object through which it can call the client.
 */
package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOneHopShareService extends IInterface {
   /**
    * The token that each ServiceProxy call writes first and that onTransact enforces; the literal
    * copies below must equal it.
    */
   String DESCRIPTOR = "com.miui.mishare.IOneHopShareService";

   void cancel() throws RemoteException;

   void cancelReceive() throws RemoteException;

   void cancelSend() throws RemoteException;

   void onOneHopVisibleChange(boolean visible) throws RemoteException;

   void onUiFinish() throws RemoteException;

   void onUserConfirm(boolean confirmed) throws RemoteException;

   void registerCallback(IOneHopShareCallback callback) throws RemoteException;

   void sendFile() throws RemoteException;

   void unregisterCallback(IOneHopShareCallback callback) throws RemoteException;

   /**
    * A no-op implementation whose asBinder returns null, so it has no Binder to pass between
    * processes.
    */
   public static class Default implements com.miui.mishare.IOneHopShareService {
      @Override
      public void registerCallback(IOneHopShareCallback callback) throws RemoteException {}

      @Override
      public void unregisterCallback(IOneHopShareCallback callback) throws RemoteException {}

      @Override
      public void sendFile() throws RemoteException {}

      @Override
      public void onUserConfirm(boolean confirmed) throws RemoteException {}

      @Override
      public void cancel() throws RemoteException {}

      @Override
      public void cancelSend() throws RemoteException {}

      @Override
      public void cancelReceive() throws RemoteException {}

      @Override
      public void onOneHopVisibleChange(boolean visible) throws RemoteException {}

      @Override
      public void onUiFinish() throws RemoteException {}

      @Override
      public IBinder asBinder() {
         return null;
      }
   }

   /**
    * A subclass supplies the service behaviour; onTransact maps codes 1 to 9 onto its methods, and
    * ServiceProxy hard-codes the same numbers.
    */
   public abstract static class Stub extends Binder implements com.miui.mishare.IOneHopShareService {
      static final int TRANSACTION_cancel = 5;
      static final int TRANSACTION_cancelReceive = 7;
      static final int TRANSACTION_cancelSend = 6;
      static final int TRANSACTION_onOneHopVisibleChange = 8;
      static final int TRANSACTION_onUiFinish = 9;
      static final int TRANSACTION_onUserConfirm = 4;
      static final int TRANSACTION_registerCallback = 1;
      static final int TRANSACTION_sendFile = 3;
      static final int TRANSACTION_unregisterCallback = 2;

      public Stub() {
         this.attachInterface(this, "com.miui.mishare.IOneHopShareService");
      }

      /**
       * A null binder gives null; a same-process Stub is returned as itself; any other binder is
       * wrapped in a new ServiceProxy.
       */
      public static com.miui.mishare.IOneHopShareService asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("com.miui.mishare.IOneHopShareService");
            return localInterface != null && localInterface instanceof com.miui.mishare.IOneHopShareService ? (com.miui.mishare.IOneHopShareService)localInterface : new Stub.ServiceProxy(binder);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Only user-range codes carry the token, and a mismatch makes enforceInterface throw
         // SecurityException.
         if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.miui.mishare.IOneHopShareService");
         }

         // 1598968902 is IBinder.INTERFACE_TRANSACTION; the reply carries only the descriptor
         // string.
         if (code != 1598968902) {
            // Initialised to false once; because each call runs a single case, cases 4 and 8 only
            // need to set it to true when the int is nonzero.
            boolean flag = false;
            switch(code) {
               case 1:
                  // The binder written by writeStrongInterface is wrapped by
                  // IOneHopShareCallback.Stub.asInterface: the client's own object if it is in
                  // this process, otherwise a Proxy. A null callback arrives as a null binder and
                  // is passed as null.
                  this.registerCallback(IOneHopShareCallback.Stub.asInterface(data.readStrongBinder()));
                  break;
               case 2:
                  // For a client in another process, each call builds a new Proxy, so this object
                  // is not the one given to registerCallback; only their asBinder() values refer
                  // to the same binder.
                  this.unregisterCallback(IOneHopShareCallback.Stub.asInterface(data.readStrongBinder()));
                  break;
               case 3:
                  this.sendFile();
                  break;
               case 4:
                  if (data.readInt() != 0) {
                     flag = true;
                  }

                  this.onUserConfirm(flag);
                  break;
               case 5:
                  this.cancel();
                  break;
               case 6:
                  this.cancelSend();
                  break;
               case 7:
                  this.cancelReceive();
                  break;
               case 8:
                  if (data.readInt() != 0) {
                     flag = true;
                  }

                  this.onOneHopVisibleChange(flag);
                  break;
               case 9:
                  this.onUiFinish();
                  break;
               default:
                  return super.onTransact(code, data, reply, flags);
            }

            // Written after the method returns, this header is what the proxy's readException
            // consumes to learn that the call succeeded.
            reply.writeNoException();
            return true;
         } else {
            reply.writeString("com.miui.mishare.IOneHopShareService");
            return true;
         }
      }

      /**
       * Each method here is a two-way call: it sends with flag 0 and blocks until the service
       * writes its reply.
       */
      private static class ServiceProxy implements com.miui.mishare.IOneHopShareService {
         private IBinder remote;

         ServiceProxy(IBinder remote) {
            this.remote = remote;
         }

         public IBinder asBinder() {
            return this.remote;
         }

         public void cancel() throws RemoteException {
            Parcel data = Parcel.obtain();
            // A reply parcel is needed because these calls are synchronous, unlike the one-way
            // callback proxy.
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareService");
               this.remote.transact(5, data, reply, 0);
               // readException rethrows any exception that the service side reported in the reply;
               // otherwise it consumes the no-exception header.
               reply.readException();
            } finally {
               // Both parcels go back to the pool in finally, even if transact or readException
               // throws.
               reply.recycle();
               data.recycle();
            }

         }

         public void cancelReceive() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareService");
               this.remote.transact(7, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void cancelSend() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareService");
               this.remote.transact(6, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void onOneHopVisibleChange(boolean visible) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareService");
               // The boolean is sent as 1 or 0; the stub treats any nonzero int as true.
               data.writeInt(visible ? 1 : 0);
               this.remote.transact(8, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void onUiFinish() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareService");
               this.remote.transact(9, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void onUserConfirm(boolean confirmed) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareService");
               data.writeInt(confirmed ? 1 : 0);
               this.remote.transact(4, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void registerCallback(IOneHopShareCallback callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareService");
               // writeStrongInterface writes callback.asBinder(): a Stub subclass passes itself,
               // and a null callback writes a null binder.
               data.writeStrongInterface(callback);
               this.remote.transact(1, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void sendFile() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareService");
               this.remote.transact(3, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void unregisterCallback(IOneHopShareCallback callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareService");
               data.writeStrongInterface(callback);
               this.remote.transact(2, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }
      }
   }
}
