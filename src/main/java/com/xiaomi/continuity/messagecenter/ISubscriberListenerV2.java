/*
 * Second-version subscriber callback whose single onSubscribe carries the publisher package, the
 * topic, a nullable MessageDataV2 and a nullable Bundle of extra information. Stub decodes the
 * call and runs the implementation, while Proxy encodes it and blocks for the reply. Its
 * descriptor differs from ISubscriberListener's, so local lookup and token checks match only
 * objects and callers of this interface.
 */
package com.xiaomi.continuity.messagecenter;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ISubscriberListenerV2 extends IInterface {
  /**
   * Differs from the V1 descriptor, so this Stub rejects a call whose token was written by a V1
   * Proxy even though both use code 1.
   */
  public static final String DESCRIPTOR =
      "com.xiaomi.continuity.messagecenter.ISubscriberListenerV2";

  void onSubscribe(String publisherPackageName, String topicName, MessageDataV2 msgData, Bundle extraInfo)
          throws RemoteException;

  abstract static class Stub extends Binder implements ISubscriberListenerV2 {
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * IMessageCenter's addSubscribeListenerV2 case converts the incoming binder through here: null
     * stays null, a local object is returned directly, and anything else becomes a Proxy.
     */
    public static ISubscriberListenerV2 asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
      if (iface != null && iface instanceof ISubscriberListenerV2) {
        return (ISubscriberListenerV2) iface;
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      switch (code) {
        case INTERFACE_TRANSACTION:
          {
            reply.writeString(DESCRIPTOR);
            return true;
          }
        // Reads the data before the extras, matching Proxy's write order; reading the Bundle first
        // would make Bundle.CREATOR parse the MessageDataV2 bytes.
        case TRANSACTION_onSubscribe:
          {
            String publisherPackageName = data.readString();
            String topicName = data.readString();
            MessageDataV2 msgData = (MessageDataV2) _Parcel.readTypedValue(data, MessageDataV2.CREATOR);
            Bundle extraInfo = (Bundle) _Parcel.readTypedValue(data, Bundle.CREATOR);
            this.onSubscribe(publisherPackageName, topicName, msgData, extraInfo);
            // Only the no-exception header is returned, since onSubscribe yields nothing.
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
     * Also FIRST_CALL_TRANSACTION + 0; it is the distinct descriptor, not the code, that separates
     * this interface from V1.
     */
    static final int TRANSACTION_onSubscribe = (IBinder.FIRST_CALL_TRANSACTION + 0);

    public static class Proxy implements ISubscriberListenerV2 {
      private IBinder mRemote;

      public Proxy(IBinder obj) {
        mRemote = obj;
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
              String publisherPackageName, String topicName, MessageDataV2 msgData, Bundle extraInfo)
              throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(publisherPackageName);
          data.writeString(topicName);
          // Example: msgData present and extraInfo null writes 1, the data's fields, then 0. The
          // Stub reads 1 and decodes the data, then reads 0 and passes null.
          _Parcel.writeTypedValue(data, msgData, 0);
          _Parcel.writeTypedValue(data, extraInfo, 0);
          // Synchronous call: the sender waits until the subscriber returns, and any exception it
          // recorded is rethrown next.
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
   * Same 1-or-0 presence marker as the other interfaces; the Bundle is encoded through it as well.
   */
  public static class _Parcel {

    private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
      if ((parcel.readInt() != 0)) {
        return c.createFromParcel(parcel);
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

    static Object readTypedValue(Parcel parcel, Parcelable.Creator c) {
      return readTypedObject(parcel, c);
    }

    static void writeTypedValue(Parcel parcel, Parcelable val, int parcelableFlags) {
      writeTypedObject(parcel, val, parcelableFlags);
    }
  }

  /** Default implementation for ISubscriberListenerV2. */
  public static class Default implements ISubscriberListenerV2 {
    /**
     * Ignores the call, and asBinder returns null since no binder backs this class.
     */
    @Override
    public void onSubscribe(
            String publisherPackageName, String topicName, MessageDataV2 msgData, Bundle extraInfo) throws RemoteException {}

    @Override
    public IBinder asBinder() {
      return null;
    }
  }
}
