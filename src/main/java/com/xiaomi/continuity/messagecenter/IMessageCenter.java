/*
 * Defines the Binder contract of a message center that adds and removes topic subscribers,
 * publishes and withdraws messages in three publish variants, and registers topic configurations,
 * with each call returning an int code. Stub is the receiving side: onTransact maps a transaction
 * code to one abstract method, reads its arguments and writes back the int. Proxy is the calling
 * side and writes the same arguments in the same order under the same code, so both sides must
 * change together. _Parcel gives both sides one encoding for nullable Parcelable arguments, and
 * Default answers every call with 0 without any transport.
 */
package com.xiaomi.continuity.messagecenter;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IMessageCenter extends IInterface {
  /**
   * Interface token: Proxy writes it first in every call, Stub checks it, and asInterface looks up
   * local implementations by it, so it must be identical on both sides.
   */
  public static final String DESCRIPTOR =
      "com.xiaomi.continuity.messagecenter.IMessageCenter";

  /**
   * The listener crosses as a binder object, so on the service side it arrives through
   * ISubscriberListener.Stub.asInterface as either a proxy or, within one process, the same
   * object.
   */
  public int addSubscribeListener(
      String packageName, String topicName, ISubscriberListener listener) throws RemoteException;

  public int removeSubscribeListener(String packageName, String topicName) throws RemoteException;

  /**
   * msgOptions and msgData may be null because each travels behind a presence marker; result
   * crosses as a binder callback rather than as data.
   */
  public int publish(
      String packageName,
      String topicName,
      MessageOptions msgOptions,
      MessageData msgData,
      PublishResult result)
      throws RemoteException;

  public int unPublish(String packageName, String topicName) throws RemoteException;

  public int addSubscribeListenerV2(
      String packageName, String topicName, ISubscriberListenerV2 listener) throws RemoteException;

  /**
   * Differs from publish in carrying V2 options and data, an extra Bundle and a PublishResultV2
   * callback; the options, data and Bundle may each be null.
   */
  public int publishV2(String packageName, String topicName, MessageOptionsV2 msgOptions, MessageDataV2 msgData, Bundle extraInfo, PublishResultV2 result) throws RemoteException;

  /**
   * Same wire layout as publishV2 except for the options type, under its own transaction code so
   * the Stub dispatches it separately.
   */
  public int publishV3(String packageName, String topicName, MessageOptionsV3 msgOptions, MessageDataV2 msgData, Bundle extraInfo, PublishResultV2 result) throws RemoteException;

  /**
   * Carries only the package name and the config object; unlike unRegisterTopicConfig, no separate
   * topic name string is sent.
   */
  public int registerTopicConfig(String packageName, TopicConfig spec) throws RemoteException;

  public int unRegisterTopicConfig(String packageName, String topicName) throws RemoteException;

  abstract static class Stub extends Binder implements IMessageCenter {
    /**
     * Attaching this object under DESCRIPTOR lets queryLocalInterface return it to callers in the
     * same process, so their calls skip parceling.
     */
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder yields null. A binder owned by this process returns its local implementation,
     * which is called directly. Any other binder is wrapped in a Proxy that marshals each call.
     */
    public static IMessageCenter asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
      // The instanceof check guards the cast in case a different interface was attached under the
      // same descriptor.
      if (iface != null && iface instanceof IMessageCenter) {
        return (IMessageCenter) iface;
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      // Stub is itself the Binder, so the implementation and its transport object are one.
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      // Only codes in the application call range are checked for the token that Proxy writes; a
      // mismatch makes enforceInterface reject the call before any argument is read.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      switch (code) {
        // Answers a descriptor query, which lies outside the checked range and needs no arguments.
        case INTERFACE_TRANSACTION:
          {
            reply.writeString(DESCRIPTOR);
            return true;
          }
        // Reads fields in exactly the order Proxy.addSubscribeListener wrote them; any mismatch
        // would shift every later read.
        case TRANSACTION_addSubscribeListener:
          {
            String packageName = data.readString();
            String topicName = data.readString();
            // A null binder gives a null listener, which is passed on as is.
            ISubscriberListener listener = ISubscriberListener.Stub.asInterface(data.readStrongBinder());
            int result = this.addSubscribeListener(packageName, topicName, listener);
            // The no-exception header must precede the result so that Proxy's readException passes
            // before it reads the int.
            reply.writeNoException();
            reply.writeInt(result);
            return true;
          }
        case TRANSACTION_removeSubscribeListener:
          {
            String packageName = data.readString();
            String topicName = data.readString();
            int result = this.removeSubscribeListener(packageName, topicName);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
          }
        // Each parcelable is read together with its presence marker, so a null sent by the caller
        // arrives as null; the callback binder is read last because it was written last.
        case TRANSACTION_publish:
          {
            String packageName = data.readString();
            String topicName = data.readString();
            MessageOptions msgOptions = (MessageOptions) _Parcel.readTypedValue(data, MessageOptions.CREATOR);
            MessageData msgData = (MessageData) _Parcel.readTypedValue(data, MessageData.CREATOR);
            PublishResult result = PublishResult.Stub.asInterface(data.readStrongBinder());
            int resultCode = this.publish(packageName, topicName, msgOptions, msgData, result);
            reply.writeNoException();
            reply.writeInt(resultCode);
            return true;
          }
        // Same two-string layout as removeSubscribeListener; only the transaction code routes it
        // to unPublish instead.
        case TRANSACTION_unPublish:
          {
            String packageName = data.readString();
            String topicName = data.readString();
            int result = this.unPublish(packageName, topicName);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
          }
        // Same layout as the V1 case, but the binder is converted with the V2 listener's
        // asInterface.
        case TRANSACTION_addSubscribeListenerV2:
          {
            String packageName = data.readString();
            String topicName = data.readString();
            ISubscriberListenerV2 listener = ISubscriberListenerV2.Stub.asInterface(data.readStrongBinder());
            int result = this.addSubscribeListenerV2(packageName, topicName, listener);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
          }
        // Reads a third nullable value, the Bundle, after the data and before the callback binder.
        case TRANSACTION_publishV2:
          {
            String packageName = data.readString();
            String topicName = data.readString();
            MessageOptionsV2 msgOptions = (MessageOptionsV2) _Parcel.readTypedValue(data, MessageOptionsV2.CREATOR);
            MessageDataV2 msgData = (MessageDataV2) _Parcel.readTypedValue(data, MessageDataV2.CREATOR);
            Bundle extraInfo = (Bundle) _Parcel.readTypedValue(data, Bundle.CREATOR);
            PublishResultV2 result = PublishResultV2.Stub.asInterface(data.readStrongBinder());
            int resultCode = this.publishV2(packageName, topicName, msgOptions, msgData, extraInfo, result);
            reply.writeNoException();
            reply.writeInt(resultCode);
            return true;
          }
        // Matches the publishV2 case except that options are decoded with
        // MessageOptionsV3.CREATOR, matching what Proxy.publishV3 wrote.
        case TRANSACTION_publishV3:
          {
            String packageName = data.readString();
            String topicName = data.readString();
            MessageOptionsV3 msgOptions = (MessageOptionsV3) _Parcel.readTypedValue(data, MessageOptionsV3.CREATOR);
            MessageDataV2 msgData = (MessageDataV2) _Parcel.readTypedValue(data, MessageDataV2.CREATOR);
            Bundle extraInfo = (Bundle) _Parcel.readTypedValue(data, Bundle.CREATOR);
            PublishResultV2 result = PublishResultV2.Stub.asInterface(data.readStrongBinder());
            int resultCode = this.publishV3(packageName, topicName, msgOptions, msgData, extraInfo, result);
            reply.writeNoException();
            reply.writeInt(resultCode);
            return true;
          }
        // Only two fields are read: the package name, then a nullable config.
        case TRANSACTION_registerTopicConfig:
          {
            String packageName  = data.readString();
            TopicConfig spec = (TopicConfig) _Parcel.readTypedValue(data, TopicConfig.CREATOR);
            int resultCode = this.registerTopicConfig(packageName, spec);
            reply.writeNoException();
            reply.writeInt(resultCode);
            return true;
          }
        case TRANSACTION_unRegisterTopicConfig:
          {
            String packageName  = data.readString();
            String topicName = data.readString();
            int resultCode = this.unRegisterTopicConfig(packageName, topicName);
            reply.writeNoException();
            reply.writeInt(resultCode);
            return true;
          }
        // Other codes go to Binder's own handling, which returns false for codes it does not
        // recognise.
        default:
          {
            return super.onTransact(code, data, reply, flags);
          }
      }
    }

    /**
     * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, which is 1, so
     * addSubscribeListener is 1 and unRegisterTopicConfig is 9. Both sides must agree: appending
     * keeps the existing numbers, while inserting shifts them.
     */
    static final int TRANSACTION_addSubscribeListener = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_removeSubscribeListener = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_publish = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_unPublish = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_addSubscribeListenerV2 = (IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_publishV2 = (IBinder.FIRST_CALL_TRANSACTION + 5);

    static final int TRANSACTION_publishV3 = (IBinder.FIRST_CALL_TRANSACTION + 6);

    static final int TRANSACTION_registerTopicConfig = (IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_unRegisterTopicConfig = (IBinder.FIRST_CALL_TRANSACTION + 8);

    /**
     * Client side: each method packs its arguments into a pooled Parcel, makes a blocking transact
     * on mRemote and unpacks the int result.
     */
    public static class Proxy implements IMessageCenter {
      /**
       * Binder of the remote Stub; every call goes through it.
       */
      private IBinder mRemote;

      public Proxy(IBinder obj) {
        mRemote = obj;
      }

      @Override
      public IBinder asBinder() {
        // Returns the remote binder, so passing this Proxy on to another process forwards the
        // original service object.
        return mRemote;
      }

      /**
       * Answered locally from the constant, without a transaction.
       */
      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public int addSubscribeListener(
          String packageName, String topicName, ISubscriberListener listener)
          throws RemoteException {
        // Parcels come from a pool and are recycled in finally, so they go back even when transact
        // or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The 0 is only an initial value; when the call fails, an exception leaves the method
        // instead of this value being returned.
        int rtn = 0;
        try {
          // The token must go first because Stub.onTransact checks it before reading any argument.
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          data.writeString(topicName);
          // A null listener is written as a null binder, which the Stub turns back into null.
          data.writeStrongInterface(listener);
          // Flags 0 makes a synchronous call: the thread waits for the reply. The boolean that
          // transact returns is not checked.
          this.mRemote.transact(TRANSACTION_addSubscribeListener, data, reply, 0);
          // Rethrows an exception that the service recorded in the reply; otherwise the int result
          // follows.
          reply.readException();
          rtn = reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return rtn;
      }

      @Override
      public int removeSubscribeListener(String packageName, String topicName)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int rtn = 0;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          data.writeString(topicName);
          this.mRemote.transact(TRANSACTION_removeSubscribeListener, data, reply, 0);
          reply.readException();
          rtn = reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return rtn;
      }

      @Override
      public int publish(
          String packageName,
          String topicName,
          MessageOptions msgOptions,
          MessageData msgData,
          PublishResult result)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int rtn = 0;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          data.writeString(topicName);
          // A null value is encoded as a single int 0, so the service receives null. For example,
          // options null and data present writes 0, then 1 followed by the data's own fields.
          _Parcel.writeTypedValue(data, msgOptions, 0);
          _Parcel.writeTypedValue(data, msgData, 0);
          data.writeStrongInterface(result);
          this.mRemote.transact(TRANSACTION_publish, data, reply, 0);
          reply.readException();
          rtn = reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return rtn;
      }

      @Override
      public int unPublish(String packageName, String topicName) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int rtn = 0;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          data.writeString(topicName);
          this.mRemote.transact(TRANSACTION_unPublish, data, reply, 0);
          reply.readException();
          rtn = reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return rtn;
      }

      @Override
      public int addSubscribeListenerV2(String packageName, String topicName, ISubscriberListenerV2 listener)
              throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int rtn = 0;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          data.writeString(topicName);
          // Same layout as the V1 method, but under code FIRST_CALL_TRANSACTION + 4, which routes
          // to addSubscribeListenerV2 on the Stub.
          data.writeStrongInterface(listener);
          this.mRemote.transact(TRANSACTION_addSubscribeListenerV2, data, reply, 0);
          reply.readException();
          rtn = reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return rtn;
      }

      @Override
      public int publishV2(String packageName, String topicName, MessageOptionsV2 msgOptions, MessageDataV2 msgData,
                           Bundle extraInfo, PublishResultV2 result) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int rtn = 0;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          data.writeString(topicName);
          // Three nullable values in the order options, data, extras, matching the reads in the
          // Stub's publishV2 case.
          _Parcel.writeTypedValue(data, msgOptions, 0);
          _Parcel.writeTypedValue(data, msgData, 0);
          _Parcel.writeTypedValue(data, extraInfo, 0);
          data.writeStrongInterface(result);
          this.mRemote.transact(TRANSACTION_publishV2, data, reply, 0);
          reply.readException();
          rtn = reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return rtn;
      }

      @Override
      public int publishV3(String packageName, String topicName, MessageOptionsV3 msgOptions, MessageDataV2 msgData,
                           Bundle extraInfo, PublishResultV2 result) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int rtn = 0;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          data.writeString(topicName);
          // MessageOptionsV3 is written through its own writeToParcel, which is why the Stub
          // decodes it with MessageOptionsV3.CREATOR.
          _Parcel.writeTypedValue(data, msgOptions, 0);
          _Parcel.writeTypedValue(data, msgData, 0);
          _Parcel.writeTypedValue(data, extraInfo, 0);
          data.writeStrongInterface(result);
          this.mRemote.transact(TRANSACTION_publishV3, data, reply, 0);
          reply.readException();
          rtn = reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return rtn;
      }

      @Override
      public int registerTopicConfig(String packageName, TopicConfig spec) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int rtn = 0;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          // No topic string is written here, only the marker and the config's fields.
          _Parcel.writeTypedValue(data, spec, 0);
          this.mRemote.transact(TRANSACTION_registerTopicConfig, data, reply, 0);
          reply.readException();
          rtn = reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return rtn;
      }

      @Override
      public int unRegisterTopicConfig(String packageName, String topicName)
              throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int rtn = 0;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          data.writeString(topicName);
          this.mRemote.transact(TRANSACTION_unRegisterTopicConfig, data, reply, 0);
          reply.readException();
          rtn = reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return rtn;
      }
    }
  }

  /**
   * Shared nullable encoding: an int marker, either 1 followed by the object's own fields or 0
   * alone for null. Stub and Proxy both use it, which keeps the marker positions aligned.
   */
  public static class _Parcel {

    private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
      // Any nonzero marker counts as present, though the writer here only ever emits 1.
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

    /**
     * The raw Creator and Object return leave type checking to the caller's cast, so the creator
     * passed must build the type being cast to.
     */
    static Object readTypedValue(Parcel parcel, Parcelable.Creator creator) {
      return readTypedObject(parcel, creator);
    }

    static void writeTypedValue(Parcel parcel, Parcelable val, int parcelableFlags) {
      writeTypedObject(parcel, val, parcelableFlags);
    }
  }

  /** Default implementation for IMessageCenter. */
  public static class Default implements IMessageCenter {
    /**
     * Reports 0 without doing anything, as every method of Default does.
     */
    @Override
    public int addSubscribeListener(
        String packageName,
        String topicName,
        ISubscriberListener listener) throws RemoteException {
      return 0;
    }

    @Override
    public int removeSubscribeListener(String packageName, String topicName) throws RemoteException {
      return 0;
    }

    @Override
    public int publish(
        String packageName,
        String topicName,
        MessageOptions msgOptions,
        MessageData msgData,
        PublishResult result) throws RemoteException {
      return 0;
    }

    @Override
    public int unPublish(String packageName, String topicName) throws RemoteException {
      return 0;
    }

    @Override
    public int addSubscribeListenerV2(String packageName, String topicName, ISubscriberListenerV2 listener) throws RemoteException {
      return 0;
    }

    @Override
    public int publishV2(String packageName, String topicName, MessageOptionsV2 msgOptions, MessageDataV2 msgData, Bundle extraInfo, PublishResultV2 result) throws RemoteException {
      return 0;
    }

    @Override
    public int publishV3(String packageName, String topicName, MessageOptionsV3 msgOptions, MessageDataV2 msgData, Bundle extraInfo, PublishResultV2 result) throws RemoteException {
      return 0;
    }

    @Override
    public int registerTopicConfig(String packageName, TopicConfig spec) throws RemoteException {
      return 0;
    }

    @Override
    public int unRegisterTopicConfig(String packageName, String topicName) throws RemoteException {
      return 0;
    }

    @Override
    public IBinder asBinder() {
      // No binder backs Default, so it has nothing to hand to another process.
      return null;
    }
  }
}
