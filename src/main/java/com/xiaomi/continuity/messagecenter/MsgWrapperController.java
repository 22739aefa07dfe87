/*
 * Publishes a byte buffer to the message center service by placing it in shared memory and sending
 * a link-type MessageDataV2 that carries no payload of its own. Callers set a topic, a V2 or V3
 * options object and an optional result callback through the chaining add methods, then call
 * publishLinkData, which needs the topic and options already set. The service reports back through
 * PublishUpgradeEntity, which restores the original bytes before forwarding them to the caller's
 * callback. A death link on the service binder closes any shared memory still held, and release
 * removes that link.
 */
package com.xiaomi.continuity.messagecenter;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.NoSuchElementException;
import java.util.Objects;

class MsgWrapperController implements IPublishMsgAction<PublisherManager.IPublishResult>
        , IBinder.DeathRecipient {
    /*日志使用TAG*/
    private static final String TAG = "message-center-" + MsgWrapperController.class.getSimpleName();

    /*共享内存文件名称*/
    private static final String MEM_MSG_FILE_NAME = "lyra_publish_msg_file";

    /*共享内存最大值*/
    private static final int MEM_MSG_MAX_SIZE = 1024 * 1024;

    /*
     * IMessageCenter服务
     */
    private final IMessageCenter mIMessageCenter;

    /*
     * binder 死亡通知
     */
    private final IBinder.DeathRecipient mDeathRecipient = this::binderDied;

    /*使用该SDK的调用的包名*/
    private final String mPkg;

    /**
     * topic name which the publish data corresponding
     */
    private String mTopicName;

    private Parcelable mMessageOptions;

    /**
     * Holds the region for the current publishLinkData call. It is closed in that call's finally
     * block and also by binderDied, which sets it to null.
     */
    private SharedMemory mSharedMemory;

    /*
     * 原始发送数据回调
     */
    private PublisherManager.IPublishResult mIPublishResult;

    static String getLogTag() {
        return TAG;
    }

    /*
     * 添加原始发送回调
     * @param result 原始发送回调
     * @return IPublishMsgAction
     */
    @Override
    public IPublishMsgAction addPublishResult(PublisherManager.IPublishResult result) {
        // Null is rejected here. If a controller never receives a callback, it passes null into
        // PublishUpgradeEntity, which then only logs results.
        this.mIPublishResult = Objects.requireNonNull(result);
        return this;
    }

    /*
     * 构造函数
     * @param messageCenter 服务
     * @param pkg 调用包名
     */
    public MsgWrapperController(IMessageCenter messageCenter, String pkg) throws RemoteException {
        mPkg = pkg;
        mIMessageCenter = messageCenter;
        try {
            // Any failure, including a NullPointerException from a null service, is logged and
            // swallowed. Construction can therefore succeed with a null mIMessageCenter, which is
            // why publishLinkData checks for that case.
            messageCenter.asBinder().linkToDeath(mDeathRecipient, 0);
        } catch (Exception e) {
            Log.e(TAG, "linkToDeath failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 释放共享内存文件句柄
     */
    private void releaseShareMemory() {
        // getSize throws once the region is closed, so a second release lands in the catch and
        // only logs. The field itself is not cleared here.
        if (mSharedMemory != null) {
            try {
                if (mSharedMemory.getSize() > 0) {
                    mSharedMemory.close();
                }
            } catch (Exception e) {
                Log.w(TAG, "releaseShareMemory already release, ignore");
            }
        }
    }

    /*
     * 添加发布配置项
     * @param messageOptions 配置项 MessageOptionsV2 、 MessageOptionsV3
     */
    @Override
    public IPublishMsgAction addPublishOptions(Parcelable messageOptions) {
        mMessageOptions = messageOptions;
        return this;
    }

    /*
     * 添加发布主题
     * @param topicName 主题
     */
    @Override
    public IPublishMsgAction addPublishTopicName(String topicName) {
        this.mTopicName = Objects.requireNonNull(topicName, "topicName is null");
        return this;
    }

    /*
     * binder 死亡回调处理
     */
    @Override
    public void binderDied() {
        if (mSharedMemory != null) {
            try {
                if (mSharedMemory.getSize() > 0) {
                    Log.d(TAG, "binderDied shared memory close");
                    mSharedMemory.close();
                } else {
                    Log.d(TAG, "mSharedMemory not obtain memory");
                }
            } catch (Exception e) {
                Log.w(TAG, "binderDied Exception : " + e.getMessage());
            } finally {
                mSharedMemory = null;
            }
        }
    }

    /**
     * 将数据写入共享内存，并以 link 类型数据进行发布
     *
     * @param msgBuffer 发送数据
     * @return 发布结果码
     */
    public int publishLinkData(byte[] msgBuffer) {
        // msgBuffer must be non-null; a null buffer throws here before any other check.
        Log.d(TAG, "publishLinkData msgBuffer size : " + msgBuffer.length);

        Objects.requireNonNull(mTopicName);
        Objects.requireNonNull(mMessageOptions);

        // The upper bound is inclusive: 1048576 bytes are accepted, 1048577 return 3104000, and an
        // empty array returns 3107000. None of these early returns create shared memory.
        if (msgBuffer.length <= 0) {
            Log.e(TAG, "publishBigData error, msgBuffer size = 0");
            return 3107000;
        }
        if (msgBuffer.length > MEM_MSG_MAX_SIZE) {
            Log.e(TAG, "publishBigData error, msgBuffer size > 1M");
            return 3104000;
        }

        try {
            // The region is sized exactly to the buffer, filled through a read-write mapping, then
            // narrowed to read-only before unmapping. The protection change must follow the copy,
            // because the copy needs write access.
            mSharedMemory = SharedMemory.create(MEM_MSG_FILE_NAME, msgBuffer.length);
            ByteBuffer mapReadWrite = mSharedMemory.mapReadWrite();
            mapReadWrite.put(msgBuffer);
            mSharedMemory.setProtect(OsConstants.PROT_READ);
            SharedMemory.unmap(mapReadWrite);

            Bundle bundle = new Bundle();
            bundle.putParcelable("msg_share_memory", mSharedMemory);

            // The data object itself has empty payloads; its link type tells the service that the
            // bytes are in the shared memory carried by the bundle.
            MessageDataV2 messageData = new MessageDataV2()
                    .setExtendData(new byte[0])
                    .setBaseData(new byte[0])
                    .setMsgDataType(MsgDataType.MSG_DATA_SUPPORT_LINK_TYPE);

            if (mIMessageCenter == null) {
                Log.e(TAG, "mIMessageCenter is null, release mSharedMemory");
                // Closes the region early; the finally block then calls releaseShareMemory again,
                // and that call hits the closed-region catch.
                releaseShareMemory();
                return 1202000;
            }
            // Only V2 and V3 options select a service call. Any other Parcelable returns 1202000
            // after the region has already been created, and the finally block still releases it.
            if (mMessageOptions instanceof MessageOptionsV2) {
                return mIMessageCenter.publishV2(mTopicName, mPkg,
                        (MessageOptionsV2) mMessageOptions, messageData, bundle,
                        new PublishUpgradeEntity(msgBuffer, mIPublishResult));
            } else if (mMessageOptions instanceof MessageOptionsV3){
                return mIMessageCenter.publishV3(mTopicName, mPkg,
                        (MessageOptionsV3) mMessageOptions, messageData, bundle,
                        new PublishUpgradeEntity(msgBuffer, mIPublishResult));
            } else {
                return 1202000;
            }
        } catch (ErrnoException | IllegalArgumentException e) {
            Log.e(TAG, "publishUpgrade ErrnoException : " + e.getMessage());
            return 1202000;
        } catch (RemoteException e) {
            Log.e(TAG, "publishBigData publishV3 error : " + e.getMessage());
            return 1202000;
        } finally {
           // Runs on every path, including a successful return, closing this process's handle once
           // the binder call has returned.
           releaseShareMemory();
        }

    }

    /*
     * 释放内部binder
     */
    public void release() {
        try {
            mIMessageCenter.asBinder().unlinkToDeath(mDeathRecipient, 0);
        } catch (NoSuchElementException e) {
            Log.w(TAG, "death recipient already released");
        }
    }

    /**
     * 升级的发布结果，里面包装一层publish
     */
    public class PublishUpgradeEntity extends PublishResultV2.Stub {
        private final byte[] publishMsg;
        private final PublisherManager.IPublishResult resultV2;

        public PublishUpgradeEntity(byte[] publishMsg, PublisherManager.IPublishResult resultV2) {
            this.publishMsg = publishMsg;
            this.resultV2 = resultV2;
        }

        @Override
        public void onSendFailed(MessageDataV2 messageData, Bundle bundle, int reasonCode) throws RemoteException {
            Log.d(MsgWrapperController.getLogTag(), "onSendFailed reasonCode { " + reasonCode + " }");
            // Failures are forwarded unchanged when a callback exists.
            if (resultV2 != null) {
                resultV2.onSendFailed(messageData, bundle, reasonCode);
            } else {
                Log.e(MsgWrapperController.getLogTag(), "PublishUpgradeResult onSendFailed upgradeResult is null");
            }
        }

        @Override
        public void onSendSuccess(MessageDataV2 messageData, Bundle bundle, int reasonCode) throws RemoteException {
            // The service returns a message with empty payloads. This puts the original buffer
            // back into extendData, keeps baseData empty and marks the type as link before handing
            // the message on.
            if (resultV2 != null) {
                Log.i(MsgWrapperController.getLogTag(), "sdk onSendSuccess");
                /** 回传原始发布数据，数据类型标记为 MSG_DATA_SUPPORT_LINK_TYPE */
                messageData.setExtendData(publishMsg).setBaseData(new byte[0])
                        .setMsgDataType(MsgDataType.MSG_DATA_SUPPORT_LINK_TYPE);
                resultV2.onSendSuccess(messageData, bundle, reasonCode);
            } else {
                Log.e(MsgWrapperController.getLogTag(), "PublishUpgradeResult onSendSuccess upgradeResult is null");
            }
        }
    }
}
