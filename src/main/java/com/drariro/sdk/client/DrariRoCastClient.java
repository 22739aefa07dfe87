package com.drariro.sdk.client;

import android.content.Context;
import android.util.Log;

import com.drariro.sdk.cast.DrariRoDevice;
import com.drariro.sdk.cast.v1.DrariRoCastClientV1;
import com.drariro.sdk.cast.v2.DrariRoCastClientV2;
import com.drariro.sdk.util.ApiUtils;

/**
 * Picks the V1 or V2 implementation once, in the constructor, and never replaces it. Every method
 * forwards its arguments and result unchanged, so behaviour and error codes come from that
 * implementation.
 */
public class DrariRoCastClient implements IDrariRoCastClient
{
    private static final String TAG = "ML::DrariRoCastClient";

    private IDrariRoCastClient mClientImpl;

    /**
     * 构造方法.
     *
     * @param context 上下文
     */
    public DrariRoCastClient(Context context) {
        // Binds at once, and the client id is the bare package name.
        this(context, true, "");
    }

    /**
     * 构造方法.
     *
     * @param context 上下文
     * @param shouldBind 是否立刻连接服务
     */
    public DrariRoCastClient(Context context, boolean shouldBind) {
        // With an empty suffix the client id is just the package name.
        this(context, shouldBind, "");
    }

    /**
     * 构造方法.
     *
     * @param context 上下文
     * @param shouldBind 是否立刻连接服务
     * @param suffix 后缀
     */
    public DrariRoCastClient(Context context, boolean shouldBind, String suffix) {
        // The client id is the package name followed by the suffix, e.g. package "a.b" with suffix
        // "_1" gives "a.b_1".
        String clientId = context.getPackageName() + suffix;

        // The installed service's version code decides the implementation. At or above this value
        // V2 is used, and below it V1.
        if (ApiUtils.getVersionCode(context, "com.drariro.service") >= 12040301) {
            Log.i(TAG, "DrariRoCastClient V2");
            mClientImpl = new DrariRoCastClientV2(context, shouldBind, clientId);
        } else {
            Log.i(TAG, "DrariRoCastClient V1");
            // V1 takes only the context, so shouldBind and the client id have no effect on this
            // path.
            mClientImpl = new DrariRoCastClientV1(context);
        }
    }

    /**
     * 获取当前播放时长.
     * @return 播放时长
     */
    public long getDuration()
    {
        return mClientImpl.getDuration();
    }

    /**
     * 获取当前播放进度.
     * @return 播放进度
     */
    public long getProgress()
    {
        return mClientImpl.getProgress();
    }

    /**
     * 获取当前播放速率.
     * @return 播放速率
     */
    public float getRate()
    {
        return mClientImpl.getRate();
    }

    /**
     * 获取当前音量.
     * @return 音量大小
     */
    public int getVolume()
    {
        return mClientImpl.getVolume();
    }

    /**
     * 初始化.
     * @param callback 事件回调
     * @return 错误码
     */
    public int init(DrariRoCastCallback callback)
    {
        return mClientImpl.init(callback);
    }

    public int operatePhoto(String photoUrl, int operateType, int thumbnailX, int thumbnailY, int thumbnailPivotX, int thumbnailPivotY, int thumbnailAngle, float thumbnailScale)
    {
        return mClientImpl.operatePhoto(photoUrl, operateType, thumbnailX, thumbnailY, thumbnailPivotX, thumbnailPivotY, thumbnailAngle, thumbnailScale);
    }

    public void release()
    {
        // mClientImpl is kept after release. This class keeps no released state and does not block
        // later calls.
        mClientImpl.release();
    }

    public int setMediaCallback(DrariRoMediaCallback callback)
    {
        return mClientImpl.setMediaCallback(callback);
    }

    public int setPhotoSource(DrariRoPhotoSource source)
    {
        return mClientImpl.setPhotoSource(source);
    }

    /**
     * 设置播放进度.
     * @param progress 播放进度
     * @return 错误码
     */
    public int setProgress(long progress)
    {
        return mClientImpl.setProgress(progress);
    }

    /**
     * 设置播放速率.
     * @param rate 播放速率
     * @return 错误码
     */
    public int setRate(float rate)
    {
        return mClientImpl.setRate(rate);
    }

    /**
     * 设置音量.
     * @param volume 音量大小
     * @return 错误码
     */
    public int setVolume(int volume)
    {
        return mClientImpl.setVolume(volume);
    }

    public int showPhoto(String photoUrl)
    {
        return mClientImpl.showPhoto(photoUrl);
    }

    public int showSlide(int startIndex)
    {
        return mClientImpl.showSlide(startIndex);
    }

    public int startConnect(DrariRoDevice device, int castType)
    {
        return mClientImpl.startConnect(device, castType);
    }

    public int startDiscovery(int castType, DrariRoDeviceListener deviceListener)
    {
        return mClientImpl.startDiscovery(castType, deviceListener);
    }

    public int startPhotoShow()
    {
        return mClientImpl.startPhotoShow();
    }

    /**
     * 开始投屏.
     * @param url 媒体url
     * @param title 标题
     * @param artist 艺术家
     * @param id ID
     * @param progress 播放进度
     * @return 错误码
     */
    public int startPlayAudio(String url, String title, String artist, int id, double progress)
    {
        return mClientImpl.startPlayAudio(url, title, artist, id, progress);
    }

    /**
     * 投屏视频.
     * @param url 媒体url
     * @param title 标题
     * @param artist 播放器名称
     * @param id 视频ID
     * @param progress 进度
     * @return 错误码
     */
    public int startPlayVideo(String url, String title, String artist, int id, double progress)
    {
        return mClientImpl.startPlayVideo(url, title, artist, id, progress);
    }

    public int startWithUI(int castType)
    {
        return mClientImpl.startWithUI(castType);
    }

    public int stopConnect(int castType)
    {
        return mClientImpl.stopConnect(castType);
    }

    public int stopDiscovery(int castType)
    {
        return mClientImpl.stopDiscovery(castType);
    }

    public int stopPhotoShow()
    {
        return mClientImpl.stopPhotoShow();
    }

    public int stopPlay()
    {
        return mClientImpl.stopPlay();
    }

}
