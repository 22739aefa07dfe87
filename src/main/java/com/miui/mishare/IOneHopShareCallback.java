/*
 * Defines a Binder callback interface for reporting file-transfer events across processes: receive
 * and send progress, file lists and thumbnails, connection, failure, session counts and several UI
 * states. A caller holding a Proxy invokes a method, and the Proxy writes the interface token and
 * the arguments into a parcel and sends it as a one-way transaction. On the other process,
 * Stub.onTransact checks the token, reads the arguments back in the same order and calls the
 * subclass's implementation. The two sides share nothing but the transaction codes and the
 * argument order, which must stay identical in Proxy and Stub. ParcelHelper encodes nullable
 * Parcelable arguments, and Default is a do-nothing implementation.
 */
package com.miui.mishare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.miui.mishare.file.FileInfo;
import com.miui.mishare.file.ThumbInfo;
import com.miui.mishare.tap.TapRecvData;
import com.miui.mishare.tap.TapSendData;

import java.util.List;

public interface IOneHopShareCallback extends IInterface {
   /**
    * The descriptor is the interface token: each proxy writes it first into every request,
    * onTransact checks it, and the Stub constructor registers under it, so every literal copy of
    * this string below must stay equal to it.
    */
   String DESCRIPTOR = "com.miui.mishare.IOneHopShareCallback";

   void onBackgroundWait() throws RemoteException;

   void onConnected(RemoteDevice device, boolean isAdvanceChannel) throws RemoteException;

   void onFail(int reason, int errorCode, boolean flag, int extra) throws RemoteException;

   void onFinish(boolean success) throws RemoteException;

   void onReceiveFile(List<FileInfo> files, long totalSize, List<ThumbInfo> thumbs, TapRecvData recvData, boolean isRelativeScene) throws RemoteException;

   void onReceiveFileSuccess(TapRecvData recvData) throws RemoteException;

   void onReceiveProgress(String path, String mimeType, long fileSize, long transferredSize, long totalSize, long totalTransferred) throws RemoteException;

   void onSendFileInfoReady(long totalSize, List<FileInfo> files, TapSendData sendData) throws RemoteException;

   void onSendFileSuccess() throws RemoteException;

   void onSendFileVerified(int result) throws RemoteException;

   void onSendProgress(long sent, long total) throws RemoteException;

   void onSendThumbsReady(boolean hasData, boolean notifyEnabled, List<ThumbInfo> thumbs) throws RemoteException;

   void onSessionChanged(int receiveLeft, int sendSessionCount) throws RemoteException;

   void onShowWaitingAp() throws RemoteException;

   void onUiCancel() throws RemoteException;

   /**
    * Every callback here is a no-op, and asBinder returns null, so an instance has no Binder of
    * its own to hand to another process.
    */
   public static class Default implements com.miui.mishare.IOneHopShareCallback {
      @Override
      public void onReceiveFile(List<FileInfo> files, long totalSize, List<ThumbInfo> thumbs, TapRecvData recvData, boolean isRelativeScene) throws RemoteException {}

      @Override
      public void onReceiveProgress(String path, String mimeType, long fileSize, long transferredSize, long totalSize, long totalTransferred) throws RemoteException {}

      @Override
      public void onReceiveFileSuccess(TapRecvData recvData) throws RemoteException {}

      @Override
      public void onSendFileSuccess() throws RemoteException {}

      @Override
      public void onSendThumbsReady(boolean hasData, boolean notifyEnabled, List<ThumbInfo> thumbs) throws RemoteException {}

      @Override
      public void onSendFileInfoReady(long totalSize, List<FileInfo> files, TapSendData sendData) throws RemoteException {}

      @Override
      public void onSendProgress(long sent, long total) throws RemoteException {}

      @Override
      public void onSendFileVerified(int result) throws RemoteException {}

      @Override
      public void onSessionChanged(int receiveLeft, int sendSessionCount) throws RemoteException {}

      @Override
      public void onFinish(boolean success) throws RemoteException {}

      @Override
      public void onConnected(RemoteDevice device, boolean isAdvanceChannel) throws RemoteException {}

      @Override
      public void onFail(int reason, int errorCode, boolean flag, int extra) throws RemoteException {}

      @Override
      public void onBackgroundWait() throws RemoteException {}

      @Override
      public void onUiCancel() throws RemoteException {}

      @Override
      public void onShowWaitingAp() throws RemoteException {}

      @Override
      public IBinder asBinder() {
         return null;
      }
   }

   /**
    * Encodes a nullable Parcelable as an int presence marker followed by the object's own fields;
    * the reader and writer must be used as a pair so that the marker is consumed before the next
    * argument.
    */
   public abstract static class ParcelHelper {
      private static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
         Object result;
         // Any nonzero marker means an object follows; a zero produces null without reading
         // further, so the next read starts at the following argument.
         if (parcel.readInt() != 0) {
            result = creator.createFromParcel(parcel);
         } else {
            result = null;
         }

         return result;
      }

      /**
       * Every call in this file passes 0 as flags, which are forwarded unchanged to writeToParcel.
       */
      private static void writeParcelable(Parcel parcel, Parcelable parcelable, int flags) {
         if (parcelable != null) {
            parcel.writeInt(1);
            parcelable.writeToParcel(parcel, flags);
         } else {
            parcel.writeInt(0);
         }

      }
   }

   /**
    * The receiving side: a subclass implements the callbacks, and onTransact turns each incoming
    * parcel back into one of those calls. The TRANSACTION_ constants record the code for each
    * method; the Proxy hard-codes the same numbers, so renumbering only one side would route calls
    * to the wrong method.
    */
   public abstract static class Stub extends Binder implements com.miui.mishare.IOneHopShareCallback {
      static final int TRANSACTION_onBackgroundWait = 13;
      static final int TRANSACTION_onConnected = 11;
      static final int TRANSACTION_onFail = 12;
      static final int TRANSACTION_onFinish = 10;
      static final int TRANSACTION_onReceiveFile = 1;
      static final int TRANSACTION_onReceiveFileSuccess = 3;
      static final int TRANSACTION_onReceiveProgress = 2;
      static final int TRANSACTION_onSendFileInfoReady = 6;
      static final int TRANSACTION_onSendFileSuccess = 4;
      static final int TRANSACTION_onSendFileVerified = 8;
      static final int TRANSACTION_onSendProgress = 7;
      static final int TRANSACTION_onSendThumbsReady = 5;
      static final int TRANSACTION_onSessionChanged = 9;
      static final int TRANSACTION_onShowWaitingAp = 15;
      static final int TRANSACTION_onUiCancel = 14;

      public Stub() {
         // Registering under the descriptor lets queryLocalInterface in asInterface find this
         // object, so same-process callers get it back directly instead of a Proxy.
         this.attachInterface(this, "com.miui.mishare.IOneHopShareCallback");
      }

      /**
       * A null binder gives null. A Stub in this process is returned as itself, and calls on it
       * are plain Java calls. Any other binder is wrapped in a new Proxy, whose calls are
       * parcelled and sent one-way.
       */
      public static com.miui.mishare.IOneHopShareCallback asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("com.miui.mishare.IOneHopShareCallback");
            // The instanceof test means a local object registered under this descriptor but of
            // another type is wrapped in a Proxy rather than cast.
            return localInterface != null && localInterface instanceof com.miui.mishare.IOneHopShareCallback ? (com.miui.mishare.IOneHopShareCallback)localInterface : new Stub.Proxy(binder);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Codes 1 to 16777215 form the user range, FIRST_CALL_TRANSACTION to
         // LAST_CALL_TRANSACTION; for these, enforceInterface reads the token the proxy wrote and
         // throws SecurityException if it does not match.
         if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.miui.mishare.IOneHopShareCallback");
         }

         // 1598968902 is IBinder.INTERFACE_TRANSACTION, a descriptor query; the else branch
         // answers it by writing the descriptor into the reply.
         if (code != 1598968902) {
            // Holds a boolean decoded from an int for cases 5, 10, 11 and 12; each call runs only
            // one case.
            boolean flag;
            switch(code) {
               case 1:
                  // Java evaluates arguments left to right, so the inline reads consume the parcel
                  // in exactly the order the proxy wrote them: files, totalSize, thumbs, recvData,
                  // isRelativeScene. A null list sent with writeTypedList comes back as null here.
                  this.onReceiveFile(data.createTypedArrayList(FileInfo.CREATOR), data.readLong(), data.createTypedArrayList(ThumbInfo.CREATOR), (TapRecvData)com.miui.mishare.IOneHopShareCallback.ParcelHelper.readParcelable(data, TapRecvData.CREATOR), data.readInt() != 0);
                  break;
               case 2:
                  // The reads mirror the proxy's writes: path, mimeType, fileSize,
                  // transferredSize, totalSize, totalTransferred. Swapping two long reads would
                  // not fail; it would silently exchange the values.
                  this.onReceiveProgress(data.readString(), data.readString(), data.readLong(), data.readLong(), data.readLong(), data.readLong());
                  break;
               case 3:
                  // readParcelable consumes the presence marker, so recvData sent as null arrives
                  // here as null.
                  this.onReceiveFileSuccess((TapRecvData)com.miui.mishare.IOneHopShareCallback.ParcelHelper.readParcelable(data, TapRecvData.CREATOR));
                  break;
               case 4:
                  this.onSendFileSuccess();
                  break;
               case 5:
                  // Both flags are read before the list to mirror the proxy, which writes
                  // hasData, then notifyEnabled, then thumbs.
                  boolean firstFlag;
                  if (data.readInt() != 0) {
                     firstFlag = true;
                  } else {
                     firstFlag = false;
                  }

                  if (data.readInt() != 0) {
                     flag = true;
                  } else {
                     flag = false;
                  }

                  this.onSendThumbsReady(firstFlag, flag, data.createTypedArrayList(ThumbInfo.CREATOR));
                  break;
               case 6:
                  // The order is totalSize, then the FileInfo list, then the marked TapSendData,
                  // the same order in which the proxy writes them.
                  this.onSendFileInfoReady(data.readLong(), data.createTypedArrayList(FileInfo.CREATOR), (TapSendData)com.miui.mishare.IOneHopShareCallback.ParcelHelper.readParcelable(data, TapSendData.CREATOR));
                  break;
               case 7:
                  // The first long is sent and the second is total, matching the proxy's order.
                  this.onSendProgress(data.readLong(), data.readLong());
                  break;
               case 8:
                  this.onSendFileVerified(data.readInt());
                  break;
               case 9:
                  // receiveLeft is read before sendSessionCount, as the proxy writes them.
                  this.onSessionChanged(data.readInt(), data.readInt());
                  break;
               case 10:
                  // Booleans travel as ints: the proxy writes 1 or 0, and any nonzero value
                  // decodes as true, so 1 becomes onFinish(true).
                  if (data.readInt() != 0) {
                     flag = true;
                  } else {
                     flag = false;
                  }

                  this.onFinish(flag);
                  break;
               case 11:
                  // The device, with its presence marker, comes first in the parcel, so it must be
                  // read before the flag; reading the flag first would take the marker as the
                  // boolean.
                  RemoteDevice device = (RemoteDevice)com.miui.mishare.IOneHopShareCallback.ParcelHelper.readParcelable(data, RemoteDevice.CREATOR);
                  if (data.readInt() != 0) {
                     flag = true;
                  } else {
                     flag = false;
                  }

                  this.onConnected(device, flag);
                  break;
               case 12:
                  // reason and errorCode are held in locals so that the third int can be decoded
                  // as the boolean in between; extra, the fourth int, is read last inside the
                  // call.
                  int reason = data.readInt();
                  int errorCode = data.readInt();
                  if (data.readInt() != 0) {
                     flag = true;
                  } else {
                     flag = false;
                  }

                  this.onFail(reason, errorCode, flag, data.readInt());
                  break;
               case 13:
                  this.onBackgroundWait();
                  break;
               case 14:
                  this.onUiCancel();
                  break;
               case 15:
                  this.onShowWaitingAp();
                  break;
               // Codes this interface does not define go to Binder.onTransact, which handles the
               // framework's own transactions and otherwise returns false.
               default:
                  return super.onTransact(code, data, reply, flags);
            }

            // No reply is written because every proxy call is one-way and passes a null reply
            // parcel.
            return true;
         } else {
            reply.writeString("com.miui.mishare.IOneHopShareCallback");
            return true;
         }
      }

      /**
       * The sending side for a callback object in another process. Each method takes a pooled
       * Parcel, writes the token and then the arguments in the order the stub reads them, and
       * calls transact with flag 1 (FLAG_ONEWAY). The call therefore returns without waiting for
       * the remote method to run.
       */
      private static class Proxy implements com.miui.mishare.IOneHopShareCallback {
         /**
          * The binder handed to asInterface; every method transacts on it.
          */
         private IBinder remote;

         Proxy(IBinder remote) {
            this.remote = remote;
         }

         public IBinder asBinder() {
            return this.remote;
         }

         public void onBackgroundWait() throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareCallback");
               this.remote.transact(13, data, (Parcel)null, 1);
            } finally {
               // Recycling in finally returns the parcel to the pool even when transact throws;
               // the parcel must not be used after this.
               data.recycle();
            }

         }

         public void onConnected(RemoteDevice device, boolean isAdvanceChannel) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareCallback");
               // A null device is sent as a single 0 marker, which the stub decodes as null.
               com.miui.mishare.IOneHopShareCallback.ParcelHelper.writeParcelable(data, device, 0);
               data.writeInt(isAdvanceChannel ? 1 : 0);
               this.remote.transact(11, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onFail(int reason, int errorCode, boolean flag, int extra) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareCallback");
               data.writeInt(reason);
               data.writeInt(errorCode);
               data.writeInt(flag ? 1 : 0);
               data.writeInt(extra);
               this.remote.transact(12, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onFinish(boolean success) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareCallback");
               data.writeInt(success ? 1 : 0);
               this.remote.transact(10, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         /**
          * The lists are raw here, but the stub rebuilds them with FileInfo.CREATOR and then
          * ThumbInfo.CREATOR, so files must hold FileInfo objects and thumbs must hold ThumbInfo
          * objects, in that order.
          */
         public void onReceiveFile(List files, long totalSize, List thumbs, TapRecvData recvData, boolean isRelativeScene) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareCallback");
               data.writeTypedList(files);
               data.writeLong(totalSize);
               data.writeTypedList(thumbs);
               com.miui.mishare.IOneHopShareCallback.ParcelHelper.writeParcelable(data, recvData, 0);
               data.writeInt(isRelativeScene ? 1 : 0);
               this.remote.transact(1, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onReceiveFileSuccess(TapRecvData recvData) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareCallback");
               com.miui.mishare.IOneHopShareCallback.ParcelHelper.writeParcelable(data, recvData, 0);
               this.remote.transact(3, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onReceiveProgress(String path, String mimeType, long fileSize, long transferredSize, long totalSize, long totalTransferred) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareCallback");
               // writeString accepts null, and the stub's readString returns it as null.
               data.writeString(path);
               data.writeString(mimeType);
               data.writeLong(fileSize);
               data.writeLong(transferredSize);
               data.writeLong(totalSize);
               data.writeLong(totalTransferred);
               this.remote.transact(2, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onSendFileInfoReady(long totalSize, List files, TapSendData sendData) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareCallback");
               data.writeLong(totalSize);
               data.writeTypedList(files);
               com.miui.mishare.IOneHopShareCallback.ParcelHelper.writeParcelable(data, sendData, 0);
               this.remote.transact(6, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onSendFileSuccess() throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareCallback");
               this.remote.transact(4, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onSendFileVerified(int result) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareCallback");
               // result is sent as a plain int and reaches onSendFileVerified unchanged.
               data.writeInt(result);
               this.remote.transact(8, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onSendProgress(long sent, long total) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareCallback");
               data.writeLong(sent);
               data.writeLong(total);
               this.remote.transact(7, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         /**
          * hasData and notifyEnabled are sent as 1 or 0 ints ahead of the list. The stub reads them
          * in the same order.
          */
         public void onSendThumbsReady(boolean hasData, boolean notifyEnabled, List thumbs) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareCallback");
               data.writeInt(hasData ? 1 : 0);
               data.writeInt(notifyEnabled ? 1 : 0);
               data.writeTypedList(thumbs);
               this.remote.transact(5, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onSessionChanged(int receiveLeft, int sendSessionCount) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareCallback");
               // receiveLeft is written first; the stub's two readInt calls depend on this order.
               data.writeInt(receiveLeft);
               data.writeInt(sendSessionCount);
               this.remote.transact(9, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onShowWaitingAp() throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareCallback");
               this.remote.transact(15, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onUiCancel() throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.mishare.IOneHopShareCallback");
               this.remote.transact(14, data, (Parcel)null, 1);
            } finally {
               data.recycle();
            }

         }
      }
   }
}
