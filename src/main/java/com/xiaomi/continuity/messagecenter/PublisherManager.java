package com.xiaomi.continuity.messagecenter;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.text.TextUtils;

import com.xiaomi.continuity.ContinuityServiceManager;
import com.xiaomi.continuity.netbus.NetBusUtils;
import com.xiaomi.continuity.netbus.utils.Log;
import com.xiaomi.continuity.networking.NetworkingManager;
import com.xiaomi.continuity.networking.PropertyType;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.continuity.util.SharedMemoryUtils;

import java.util.Objects;

/**
 * This class provides the ability to publish a message to remote devices
 * through the discoverable continuity channel provided by message-center.
 */

public class PublisherManager {

    private static final String TAG = "message-center-PublisherManager";

    /**
     * Single shared instance. The context passed on the first getInstance call is the one kept for
     * its lifetime.
     */
    private static PublisherManager sInstance;

    private IMessageCenter mService;

    /**
     * Set true once a service binder is obtained. Cleared by binder death or unbindService. Every
     * public entry point re-runs initRemoteService while it is false.
     */
    private boolean isServiceAlive = false;

    private Context mContext;

    private String mCurrentPkg;

    private DeathCallback mDeathCallback = null;

    /**
     * Computed on each successful initRemoteService. reloadLinkDataSupport can later switch it
     * from false to true, never back.
     */
    private boolean mIsSupportLinkData = false;

    /**
     * Only refreshed by initRemoteService. While false, publish rejects any non-empty destination
     * device list.
     */
    private boolean mIsSupportDstDeviceIds = false;

    /**
     * Value of the networking link-data property that counts as supported; any other value,
     * including the default 0, means unsupported.
     */
    private static final int PROP_SUPPORT_LINK_DATA = 1;

    /**
     * With a null context nothing is initialised: mContext, mCurrentPkg and mService all stay
     * null.
     */
    private PublisherManager(Context context) {
        if (context == null) {
            Log.e(TAG, "PublisherManager get context null");
            return;
        }
        mContext = context;
        // The package name goes with every service call to identify this caller.
        mCurrentPkg = this.mContext.getPackageName();
        initRemoteService(context);
    }

    /**
     * Check if instance of this class is already created
     * if created, just return the instance
     * Else, create a new instance and return
     *
     * @param context context of APK
     * @return return the instance
     */
    public synchronized static PublisherManager getInstance(Context context) {
        // Synchronized so concurrent first calls cannot build two instances. Later calls ignore
        // their context argument.
        if (sInstance == null) {
            sInstance = new PublisherManager(context);
        }
        return sInstance;
    }

    /**
     * Looks up the service binder, links a death recipient and reads the runtime feature flags. A
     * null context leaves all state untouched.
     */
    private void initRemoteService(Context applicationContext) {
        if (applicationContext == null) {
            Log.e(TAG, "initRemoteService error: context is null");
            return;
        }

        // Starting at 1 the body runs exactly once. A start of N gives up to N lookups, with a 50
        // ms pause after each failed one.
        int index = 1;
        while (index-- > 0) {
            IBinder reply = ContinuityServiceManager.getServiceManager(applicationContext).getService(
                    "continuty_message_center");
            // mService is assigned only when reply is non-null; on a null reply it keeps its
            // previous value.
            if (reply == null || (mService = IMessageCenter.Stub.asInterface(reply)) == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Log.e(TAG, "initRemoteService error : " + e.getMessage());
                }
            } else {
                Log.i(TAG, "mService is alive,  break.");
                break;
            }
        }
        if (mService != null) {
            isServiceAlive = true;
            try {
                // Runs on a binder thread when the service process dies. Clearing the fields makes
                // the next public call reconnect. The user callback is notified last.
                mService.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        Log.e(TAG, "initRemoteService binderDied");

                        isServiceAlive = false;
                        mService = null;

                        if (mDeathCallback != null) {
                            mDeathCallback.onBinderDied();
                        }
                    }
                }, 0);
            } catch (RemoteException e) {
                Log.e(TAG, "initRemoteService e : " + e.getMessage());
            }

            // Feature flags are re-read on each successful connection, so a restarted runtime with
            // new features is picked up.
            mIsSupportLinkData = isLyraSupportLinkData();
            mIsSupportDstDeviceIds = isLyraSupportDstDeviceIds();

            Log.i(TAG, "runtime feature: linkdata: %s, dstDeviceIds: %s",
                    mIsSupportLinkData,
                    mIsSupportDstDeviceIds);
        } else {
            Log.e(TAG, "PublisherManager get mService error");
        }
    }

    private boolean isLyraSupportDstDeviceIds() {
        return ContinuityServiceManager.getServiceManager(mContext).hasFeature(
                "message.MESSAGE_DST_DEVICE_IDS");
    }

    /**
     * The feature flag takes precedence. When it is absent, the local device property is checked
     * instead.
     */
    private boolean isLyraSupportLinkData() {
        boolean enable = ContinuityServiceManager.getServiceManager(mContext).hasFeature(
                "message.MESSAGE_LINK_DATA");
        if (enable) {
            return true;
        }

        Log.i(TAG, "get support link data in old way");
        return isSupportLinkDataInOldWay();
    }

    /**
     * Returns false when networking has no local device info yet, or when reading the property
     * throws. Returns true only when the property equals PROP_SUPPORT_LINK_DATA.
     */
    private boolean isSupportLinkDataInOldWay() {
        TrustedDeviceInfo localDeviceInfo = NetworkingManager.getInstance(mContext)
                .getLocalDeviceInfo();
        if (localDeviceInfo == null) {
            Log.w(TAG, "get local device info failed, networking is not ready!!!, try later");
            return false;
        }
        // Stays 0 if getIntProperty throws, which makes the result false.
        int supportLinkData = 0;
        try {
            supportLinkData = NetworkingManager.getInstance(mContext)
                    .getIntProperty(localDeviceInfo.getDeviceId(),
                            PropertyType.PropSupportLinkData.toInteger());
        } catch (Exception e) {
            Log.e(TAG, "isLyraSupportV2 Exception : " + e.getMessage());
        }
        Log.i(TAG, "isLyraSupportV2: %s", supportLinkData);
        return supportLinkData == PROP_SUPPORT_LINK_DATA;
    }

    /**
     * This callback is called after the message has been sent to the device
     * or when error occurred in message sending.
     */
    public interface IPublishResult {

        /**
         * By default converts the data to {@link MessageData} and calls
         * {@link #onSendFailed(MessageData, int)}.
         *
         * @param messageData message data
         * @param bundle       bundle params
         * @param resultCode   onSendFailed reason
         */
        default void onSendFailed(MessageDataV2 messageData, Bundle bundle, int resultCode) {
            // The bundle is dropped here and only base and extend data reach the V1 callback.
            // Implementers that need the bundle must override this overload.
            Log.i(TAG, "default by onSendFailed");
            MessageData messageDataV1 = new MessageData();
            messageDataV1.setBaseData(messageData.getBaseData());
            messageDataV1.setExtendData(messageData.getExtendData());
            onSendFailed(messageDataV1, resultCode);
        }

        /**
         * By default converts the data to {@link MessageData} and calls
         * {@link #onSendSuccess(MessageData, int)}.
         *
         * @param messageData message data
         * @param bundle       bundle params
         * @param resultCode   result code
         */
        default void onSendSuccess(MessageDataV2 messageData, Bundle bundle, int resultCode) {
            // As in onSendFailed, the bundle is discarded before delegating to the V1 overload.
            Log.i(TAG, "default by onSendSuccess");
            MessageData messageDataV1 = new MessageData();
            messageDataV1.setBaseData(messageData.getBaseData());
            messageDataV1.setExtendData(messageData.getExtendData());
            onSendSuccess(messageDataV1, resultCode);
        }

        /**
         * This callback is called if sending the message failed.
         *
         * @param messageData contains the message information that will be published
         * @param code        the result code, you can check the {@link ResultCode} to get the
         *                    error information.
         */
        void onSendFailed(MessageData messageData, int code);

        /**
         * This callback is called after the message has been sent to the device
         * if successful in sending message.
         *
         * @param messageData the message that is sent to remote device
         * @param code        the result code, you can check the {@link ResultCode} to get the
         *                    error information.
         */
        void onSendSuccess(MessageData messageData, int code);
    }

    /**
     * Listener notified when a message of a subscribed topic is received.
     */
    public interface SubscriberListener {

        /**
         * By default converts the data to {@link MessageData} and calls
         * {@link #onSubscribe(String, String, MessageData)}.
         *
         * @param topic   topic name
         * @param src     address of remote device
         * @param dataV2 message data
         */
        default void onSubscribe(String topic, String src, MessageDataV2 dataV2) {
            // Only extend and base data are carried over. Any other MessageDataV2 field is lost in
            // the V1 callback.
            MessageData messageData = new MessageData();
            messageData.setExtendData(dataV2.getExtendData());
            messageData.setBaseData(dataV2.getBaseData());
            onSubscribe(topic, src, messageData);
        }

        /**
         * This callback is called when a message of the subscribed topic is received.
         *
         * @param topic       topic name
         * @param src         address of remote device
         * @param messageData message data
         */
        void onSubscribe(String topic, String src, MessageData messageData);
    }

    /**
     * Callback notified when the remote message-center service dies.
     */
    public interface DeathCallback {
        void onBinderDied();
    }

    @Deprecated
    public synchronized int publish(String topicName, MessageOptions messageOptions,
                                    MessageData messageData, IPublishResult publishResult) {
        Objects.requireNonNull(topicName);
        Objects.requireNonNull(messageData);
        Objects.requireNonNull(messageOptions);
        Objects.requireNonNull(publishResult);

        // Send type 0 and message data type 0 (not link data) mean the link-data check in publish
        // never rejects calls made through this path.
        MessageOptionsV3 optionsV3 = new MessageOptionsV3()
                .setDataDispatch(messageOptions.getDataDispatch())
                .setTrustedTypes(messageOptions.getTrustedTypes())
                .setDeviceListFilter(messageOptions.getDeviceListFilter())
                .setSendType(0);

        MessageDataV2 dataV2 = new MessageDataV2()
                .setMsgDataType(0)
                .setBaseData(messageData.getBaseData())
                .setExtendData(messageData.getExtendData());
        return publish(topicName, optionsV3, dataV2, publishResult);
    }

    /**
     * Publish message to remote devices through Bluetooth, WLAN or Remote(Cloud).
     * <p>
     * The message will be published by the topic.
     *
     * @param topicName     the topic of the message
     * @param messageOptionsV3 the constrain of the message used in {@link MessageOptionsV3}
     * @param messageDataV2 the base data and extension data of this message
     * @param publishResult the result callback of message-sending, use the {@link IPublishResult} interface
     */
    public synchronized int publish(String topicName, MessageOptionsV3 messageOptionsV3,
                                    MessageDataV2 messageDataV2, IPublishResult publishResult) {
        Objects.requireNonNull(topicName);
        Objects.requireNonNull(messageOptionsV3);
        Objects.requireNonNull(messageDataV2);
        Objects.requireNonNull(publishResult);
        // Must run before the link-data check. A runtime whose networking only became ready after
        // init is then recognised.
        reloadLinkDataSupport();

        // Message data type 1 is link data. It is refused with 3108000 when the runtime supports
        // neither the feature flag nor the property.
        if (!mIsSupportLinkData && messageDataV2.getMsgDataType() == 1) {
            Log.e(TAG, "local lyra runtime not support link data method");
            return 3108000;
        }
        // A null destination list counts as zero devices, the same as an empty one.
        int dstDeviceNum = messageOptionsV3.getDstDeviceList() != null
                ? messageOptionsV3.getDstDeviceList().size()
                : 0;
        if (!mIsSupportDstDeviceIds && dstDeviceNum != 0) {
            Log.e(TAG, "local lyra runtime not support set dst device ids method");
            return 3108000;
        }

        // The capability checks above use flags from the last connection. Reconnecting here may
        // refresh them for the dispatch below.
        if (!isServiceAlive) {
            initRemoteService(mContext);
        }

        if (this.mService == null) {
            Log.e(TAG, "message-center sdk publishUpgrade error : mService is null");
            return 1201000;
        }

        // The newest supported interface wins. When V2 or V1 is chosen, the check above guarantees
        // the destination list is empty, so nothing is lost by omitting it.
        if (mIsSupportDstDeviceIds) {
            return publishInnerV3(topicName, messageDataV2, messageOptionsV3, publishResult);
        } else if (mIsSupportLinkData) {
            return publishInnerV2(topicName, messageDataV2, messageOptionsV3, publishResult);
        } else {
            return publishInnerV1(topicName, messageDataV2, messageOptionsV3, publishResult);
        }
    }

    /**
     * Falls back to the oldest service call. Send type and message data type are not passed on.
     * Any exception, including one from the conversion, returns 1202000.
     */
    private int publishInnerV1(String topicName, MessageDataV2 messageDataV2,
                               MessageOptionsV3 messageOptionsV3, IPublishResult publishResult) {
        Log.i(TAG, "use v1 publish interface");
        try {
            MessageData messageData = new MessageData();
            messageData.setBaseData(messageDataV2.getBaseData());
            messageData.setExtendData(messageDataV2.getExtendData());

            MessageOptions messageOptions = new MessageOptions();
            messageOptions.setTrustedTypes(messageOptionsV3.getTrustedTypes());
            messageOptions.setDataDispatch(messageOptionsV3.getDataDispatch());
            messageOptions.setDeviceListFilter(messageOptionsV3.getDeviceListFilter());

            return mService.publish(topicName, mCurrentPkg, messageOptions, messageData,
                    new PublishResult.Stub() {
                        @Override
                        public void onSendFailed(MessageData messageData, int resultCode)
                                throws RemoteException {
                            Log.i(TAG, "message-center sdk onSendFailed, version:" + NetBusUtils.getVersionName());
                            publishResult.onSendFailed(messageData, resultCode);
                        }

                        @Override
                        public void onSendSuccess(MessageData messageData, int resultCode)
                                throws RemoteException {
                            Log.i(TAG, "message-center sdk OnSendSuccess");
                            publishResult.onSendSuccess(messageData, resultCode);
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "message-center sdk publishMessage Exception : " + e.getMessage());
            return 1202000;
        }
    }

    private int publishInnerV2(String topicName, MessageDataV2 messageDataV2,
                               MessageOptionsV3 messageOptionsV3, IPublishResult publishResult) {
        Log.i(TAG, "use v2 publish interface");

        // The destination device list is not copied. This path is only reached when it is empty.
        MessageOptionsV2 messageOptionsV2 = new MessageOptionsV2()
                .setDataDispatch(messageOptionsV3.getDataDispatch())
                .setTrustedTypes(messageOptionsV3.getTrustedTypes())
                .setDeviceListFilter(messageOptionsV3.getDeviceListFilter())
                .setSendType(messageOptionsV3.getSendType());

        // Link data goes through MsgWrapperController instead of publishV2. Only a RemoteException
        // is mapped to 1202000 here; other exceptions propagate to the caller.
        if (messageDataV2.getMsgDataType() == 1) {
            try {
                MsgWrapperController msgWrapperController = new MsgWrapperController(this.mService,
                        mCurrentPkg);
                msgWrapperController.addPublishOptions(messageOptionsV2)
                        .addPublishResult(publishResult)
                        .addPublishTopicName(topicName);
                try {
                    return msgWrapperController.publishLinkData(messageDataV2.getExtendData());
                } finally {
                    msgWrapperController.release();
                }
            } catch (RemoteException e) {
                Log.d(TAG, "publishUpgrade RemoteException : " + e.getMessage());
                return 1202000;
            }
        } else {
            try {
                // A new empty bundle is sent with each call. Remote results are forwarded to the
                // V2 overloads of publishResult.
                return this.mService.publishV2(topicName, mCurrentPkg, messageOptionsV2,
                        messageDataV2, new Bundle(), new PublishResultV2.Stub() {
                            @Override
                            public void onSendFailed(MessageDataV2 messageDataV2, Bundle bundle, int resultCode) throws RemoteException {
                                Log.i(TAG, "sdk onSendFailed, version:" + NetBusUtils.getVersionName());
                                publishResult.onSendFailed(messageDataV2, bundle, resultCode);
                            }

                            @Override
                            public void onSendSuccess(MessageDataV2 messageDataV2, Bundle bundle, int resultCode) throws RemoteException {
                                Log.i(TAG, "sdk onSendSuccess");
                                publishResult.onSendSuccess(messageDataV2, bundle, resultCode);
                            }
                        });
            } catch (Exception e) {
                Log.e(TAG, "publishV2 error : " + e.getMessage());
                return 1202000;
            }
        }
    }

    /**
     * Same split as publishInnerV2, but the full V3 options are passed, destination list included.
     */
    private int publishInnerV3(String topicName, MessageDataV2 messageDataV2,
                               MessageOptionsV3 messageOptionsV3, IPublishResult publishResult) {
        Log.i(TAG, "use v3 publish interface");

        if (messageDataV2.getMsgDataType() == 1) {
            try {
                MsgWrapperController msgWrapperController = new MsgWrapperController(this.mService,
                        mCurrentPkg);
                msgWrapperController.addPublishOptions(messageOptionsV3)
                        .addPublishResult(publishResult)
                        .addPublishTopicName(topicName);
                try {
                    return msgWrapperController.publishLinkData(messageDataV2.getExtendData());
                } finally {
                    // The controller is released once publishLinkData returns or throws.
                    msgWrapperController.release();
                }
            } catch (RemoteException e) {
                Log.d(TAG, "publishUpgrade RemoteException : " + e.getMessage());
                return 1202000;
            }
        } else {
            try {
                return this.mService.publishV3(topicName, mCurrentPkg, messageOptionsV3,
                        messageDataV2, new Bundle(), new PublishResultV2.Stub() {
                            @Override
                            public void onSendFailed(MessageDataV2 messageDataV2, Bundle bundle, int resultCode) throws RemoteException {
                                Log.i(TAG, "sdk onSendFailed, version:" + NetBusUtils.getVersionName());
                                publishResult.onSendFailed(messageDataV2, bundle, resultCode);
                            }

                            @Override
                            public void onSendSuccess(MessageDataV2 messageDataV2, Bundle bundle, int resultCode) throws RemoteException {
                                Log.i(TAG, "sdk onSendSuccess");
                                publishResult.onSendSuccess(messageDataV2, bundle, resultCode);
                            }
                        });
            } catch (Exception e) {
                Log.e(TAG, "publishV3 error : " + e.getMessage());
                return 1202000;
            }
        }
    }

    /**
     * Only upgrades false to true, and only by the device-property check. Once true it is never
     * re-read here. A false value costs a property lookup on every publish and subscribe.
     */
    private void reloadLinkDataSupport() {
        if (!mIsSupportLinkData) {
            mIsSupportLinkData = isSupportLinkDataInOldWay();
            Log.i(TAG, "reload support link data for old version: %s", mIsSupportLinkData);
        }
    }

    /**
     * Subscribe a message from remote device(s) through the discoverable continuity channel provided
     * by message-center.
     *
     * @param topicName          the topic name of the message, if it cannot match topic that is published,
     *                           you can not receive the message.
     * @param subscriberListener the listener that will be notified when received the message from remote
     *                           device in the specified topic, use the {@link SubscriberListener} interface
     * @return RESULT_SUCCESS is success, you can check the {@link ResultCode} to get the error
     * information in other case.
     */
    public synchronized int addSubscribeListener(String topicName,
                                                 SubscriberListener subscriberListener) {
        Log.i(TAG, "addSubscribeListener topicName : " + topicName + ", version:" + NetBusUtils.getVersionName());

        if (!this.isServiceAlive) {
            initRemoteService(mContext);
        }

        if (this.mService == null) {
            Log.e(TAG, "subscribeMessage error : mService is null");
            return 1201000;
        }

        // Runs after the connection attempt so that the choice between V2 and V1 listeners uses
        // current support.
        reloadLinkDataSupport();

        if (mIsSupportLinkData) {
            try {
                return this.mService.addSubscribeListenerV2(topicName, mCurrentPkg,
                        new ISubscriberListenerV2.Stub() {
                            @Override
                            public void onSubscribe(String topicName, String src,
                                                    MessageDataV2 messageDataV2, Bundle bundle)
                                    throws RemoteException {
                                // Link-type payloads arrive in a SharedMemory under
                                // "msg_share_memory" in the bundle. They are copied into extend
                                // data before delivery. If the memory is missing, the message is
                                // dropped without notifying the listener.
                                if (messageDataV2 != null
                                        && messageDataV2.getMsgDataType() == 1) {
                                    Log.i(TAG, "onSubscribe MSG_DATA_SUPPORT_LINK_TYPE");
                                    SharedMemory sharedMemory = bundle.getParcelable("msg_share_memory");
                                    if (sharedMemory == null) {
                                        Log.e(TAG, "onSubscribe sharedMemory null");
                                        return;
                                    }
                                    byte[] extendData = SharedMemoryUtils.parseSharedMemoryToByteArrays(sharedMemory);
                                    messageDataV2.setExtendData(extendData);
                                }
                                subscriberListener.onSubscribe(topicName, src, messageDataV2);
                            }
                        });
            } catch (Exception e) {
                Log.e(TAG, "addSubscribeListenerV2 Exception : " + e.getMessage());
                return 1202000;
            }
        } else {
            Log.i(TAG, "addSubscribeListener by v1");
            try {
                return this.mService.addSubscribeListener(topicName, mCurrentPkg, new ISubscriberListener.Stub() {
                    @Override
                    public void onSubscribe(String topicName, String src, MessageData messageData)
                            throws RemoteException {
                        // Messages with an empty source or null data are dropped silently on the
                        // V1 path.
                        if (TextUtils.isEmpty(src) || messageData == null) {
                            return;
                        }
                        subscriberListener.onSubscribe(topicName, src, messageData);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "addSubscribeListener Exception : " + e.getMessage());
                return 1202000;
            }
        }
    }

    /**
     * @param topicName     the topic of the message
     * @param messageOptionsV2 the constrain of the message used in {@link MessageOptionsV2}
     * @param messageDataV2 the base data and extension data of this message
     * @param publishResult the result callback of message-sending, use the {@link IPublishResult} interface
     * @deprecated Publish message to remote devices through Bluetooth, WLAN or Remote(Cloud).
     * <p>
     * <p>The message will be published by the topic.
     */
    @Deprecated
    public synchronized int publishV2(String topicName, MessageOptionsV2 messageOptionsV2,
                                      MessageDataV2 messageDataV2, IPublishResult publishResult) {
        Objects.requireNonNull(topicName);
        Objects.requireNonNull(messageOptionsV2);
        Objects.requireNonNull(messageDataV2);
        Objects.requireNonNull(publishResult);

        // Unlike the MessageOptions overload, this keeps the caller's send type. Message data type
        // is passed through unchanged, so link data is still possible.
        MessageOptionsV3 messageOptionsV3 = new MessageOptionsV3()
                .setDataDispatch(messageOptionsV2.getDataDispatch())
                .setTrustedTypes(messageOptionsV2.getTrustedTypes())
                .setDeviceListFilter(messageOptionsV2.getDeviceListFilter())
                .setSendType(messageOptionsV2.getSendType());

        return publish(topicName, messageOptionsV3, messageDataV2, publishResult);
    }

    /**
     * Set DeathCallback.
     */
    public synchronized void registerDeathCallback(DeathCallback callback) {
        // Replaces any earlier callback; null disables notification. The callback is invoked from
        // the binder death recipient.
        this.mDeathCallback = callback;
    }

    /**
     * Register topicConfig, you can clear it by calling {@link #unRegisterTopicConfig}.
     *
     * @param config TopicConfig need to register.
     * @return RESULT_SUCCESS is no error, you can check the {@link ResultCode} to get the error
     * information in other case.
     */

    public synchronized int registerTopicConfig(TopicConfig config) {
        Objects.requireNonNull(config);
        if (!isServiceAlive) {
            initRemoteService(mContext);
        }
        // Checked after reconnecting. Without dynamic topic support this returns 1202000 without
        // calling the service.
        if (!ContinuityServiceManager.getServiceManager(mContext).hasFeature("message.MESSAGE_SUPPORT_DYNAMIC_TOPIC")) {
            Log.e(TAG, "runtime does not support dynamic topic");
            return 1202000;
        }

        try {
            if (this.mService == null) {
                Log.e(TAG, "registerTopicConfig error : mService is null");
                return 1201000;
            } else {
                return this.mService.registerTopicConfig(mCurrentPkg, config);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "registerTopicConfig e: " + e.getMessage());
            return 1202000;
        }
    }

    /**
     * Remove the subscribe listener for specified topic.
     * Then, if some message in the topic sent to your device,
     * you no longer receive it. For this time, you can call
     * the {@link #addSubscribeListener} to get message in the topic.
     *
     * @param topicName the topic name of the message, if it cannot match topic that is published,
     *                  you can not receive the message.
     * @return RESULT_SUCCESS is success, you can check the {@link ResultCode} to get the error
     * information in other case.
     */
    public synchronized int removeSubscribeListener(String topicName) {
        Log.i(TAG, "unSubscribe :" + topicName);

        if (!this.isServiceAlive) {
            initRemoteService(mContext);
        }

        try {
            if (this.mService == null) {
                Log.e(TAG, "subscribeMessage error : mService is null");
                return 1201000;
            } else {
                return this.mService.removeSubscribeListener(topicName, mCurrentPkg);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "unSubscribe e: " + e.getMessage());
            return 1202000;
        }
    }

    /**
     * Remove the publish for specified topic.
     *
     * @param topicName the topic name of the message.
     * @return RESULT_SUCCESS is success, you can check the {@link ResultCode} to get the error
     * information in other case.
     */

    public synchronized int unPublish(String topicName) {
        if (!this.isServiceAlive) {
            initRemoteService(mContext);
        }

        try {
            if (this.mService == null) {
                Log.e(TAG, "subscribeMessage error : mService is null");
                return 1201000;
            } else {
                return this.mService.unPublish(topicName, mCurrentPkg);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "unPublishMessage e : " + e.getMessage());
            return 1202000;
        }
    }

    /**
     * unregister topicConfig.
     *
     * @param topicName the topic name of topicConfig.
     * @return RESULT_SUCCESS is no error, you can check the {@link ResultCode} to get the error
     * information in other case.
     */
    public synchronized int unRegisterTopicConfig(String topicName) {
        Objects.requireNonNull(topicName);

        if (!isServiceAlive) {
            initRemoteService(mContext);
        }
        // Same feature gate as registerTopicConfig. A runtime without dynamic topics returns
        // 1202000.
        if (!ContinuityServiceManager.getServiceManager(mContext).hasFeature("message.MESSAGE_SUPPORT_DYNAMIC_TOPIC")) {
            Log.e(TAG, "runtime does not support dynamic topic");
            return 1202000;
        }

        try {
            if (this.mService == null) {
                Log.e(TAG, "unRegisterTopicConfig error : mService is null");
                return 1201000;
            } else {
                return this.mService.unRegisterTopicConfig(mCurrentPkg, topicName);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "unRegisterTopicConfig e: " + e.getMessage());
            return 1202000;
        }
    }


    /**
     * Acts only while the binder is alive. Clearing the fields makes the next public call
     * reconnect. The death callback is not invoked on this path.
     */
    public void unbindService() {
        if ((this.mService != null) && this.mService.asBinder().isBinderAlive()) {
            // A live binder with isServiceAlive false is logged as an inconsistent state but
            // unbound anyway.
            if (!this.isServiceAlive) {
                Log.e(TAG, "check it, isServiceAlive is exception");
            } else {
                this.isServiceAlive = false;
            }
            ContinuityServiceManager.getServiceManager(mContext).unbindService(
                    "continuty_message_center");
            this.mService = null;
        } else {
            Log.d(TAG, "mService is null or died, not need unbind");
        }
    }
}
