/*
 * Binder callback with a single method that hands a publisher's package name, a topic name and
 * nullable MessageData to a subscriber. Stub receives the transaction and calls onSubscribe; Proxy
 * sends it and waits for the reply, which carries only an exception header because the method
 * returns nothing. _Parcel repeats the nullable encoding of IMessageCenter, so MessageData travels
 * the same way in both interfaces, and Default ignores every call.
 */
package com.xiaomi.continuity.messagecenter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ISubscriberListener extends IInterface {
  public static final String DESCRIPTOR =
      "com.xiaomi.continuity.messagecenter.ISubscriberListener";

  public void onSubscribe(String publisherPackageName, String topicName, MessageData msgData)
      throws RemoteException;

  abstract static class Stub extends Binder implements ISubscriberListener {
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for null, the local object within one process, and otherwise a Proxy.
     * IMessageCenter's Stub uses it to turn the listener binder it receives into a callable
     * object.
     */
    public static ISubscriberListener asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
      if (iface != null && iface instanceof ISubscriberListener) {
        return (ISubscriberListener) iface;
      }
      return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      // The token check covers only application codes, so a descriptor query is still answered.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      switch (code) {
        case INTERFACE_TRANSACTION:
          {
            reply.writeString(DESCRIPTOR);
            return true;
          }
        // There is no return value, so after the call only the no-exception header is written, and
        // Proxy.onSubscribe consumes it with readException.
        case TRANSACTION_onSubscribe:
          {
            String publisherPackageName = data.readString();
            String topicName = data.readString();
            MessageData msgData = (MessageData) _Parcel.readTypedValue(data, MessageData.CREATOR);
            this.onSubscribe(publisherPackageName, topicName, msgData);
            reply.writeNoException();
            return true;
          }
        default:
          {
            return super.onTransact(code, data, reply, flags);
          }
      }
    }

    /**
     * The single code is FIRST_CALL_TRANSACTION + 0, that is 1; any peer must use the same number.
     */
    static final int TRANSACTION_onSubscribe = (IBinder.FIRST_CALL_TRANSACTION + 0);

    public static class Proxy implements ISubscriberListener {
      private IBinder mRemote;

      public Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public void onSubscribe(
          String publisherPackageName, String topicName, MessageData msgData)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(publisherPackageName);
          data.writeString(topicName);
          _Parcel.writeTypedValue(data, msgData, 0);
          // Flags 0 blocks the caller until the subscriber's onSubscribe returns, so a slow
          // subscriber delays the sender.
          this.mRemote.transact(TRANSACTION_onSubscribe, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }

  /**
   * Same marker encoding as in IMessageCenter: 1 followed by the fields, or 0 alone for null.
   */
  public static class _Parcel {

    private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
      if ((parcel.readInt() != 0)) {
        return creator.createFromParcel(parcel);
      } else {
        return null;
      }
    }

    private static <T extends Parcelable> void writeTypedObject(
        Parcel parcel, T val, int parcelableFlags) {
      if (val != null) {
        parcel.writeInt(1);
        val.writeToParcel(parcel, parcelableFlags);
      } else {
        parcel.writeInt(0);
      }
    }

    static Object readTypedValue(Parcel parcel, Parcelable.Creator creator) {
      return readTypedObject(parcel, creator);
    }

    static void writeTypedValue(Parcel parcel, Parcelable val, int parcelableFlags) {
      writeTypedObject(parcel, val, parcelableFlags);
    }
  }

  /** Default implementation for ISubscriberListener. */
  public static class Default implements ISubscriberListener {
    /**
     * Drops every message; asBinder returns null because no binder backs it.
     */
    @Override
    public void onSubscribe(
        String publisherPackageName, String topicName, MessageData msgData) throws RemoteException {}

    @Override
    public IBinder asBinder() {
      return null;
    }
  }
}
