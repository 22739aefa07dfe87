package com.drariro.sdk.client;

import com.drariro.sdk.cast.DrariRoDevice;

/**
 * Common cast operations. DrariRoCastClient holds one implementation of this and forwards every
 * call to it. The int results are error codes.
 */
public interface IDrariRoCastClient
{
    /**
     * 初始化.
     * @param callback 事件回调
     * @return 错误码
     */
    int init(DrariRoCastCallback callback);

    int operatePhoto(String photoUrl, int operateType, int thumbnailX, int thumbnailY,
            int thumbnailPivotX, int thumbnailPivotY, int thumbnailAngle, float thumbnailScale);

    /**
     * Returns nothing, unlike the other operations, so a failure cannot be reported through a
     * return code.
     */
    void release();

    int setMediaCallback(DrariRoMediaCallback callback);

    int setPhotoSource(DrariRoPhotoSource source);

    int showPhoto(String photoUrl);

    int showSlide(int intervalTime);

    int startConnect(DrariRoDevice device, int castType);

    int startDiscovery(int castType, DrariRoDeviceListener deviceListener);

    int startPhotoShow();

    /**
     * 开始投屏.
     * @param url 媒体url
     * @param title 标题
     * @param artist 艺术家
     * @param id ID
     * @param progress 播放进度
     * @return 错误码
     */
    int startPlayAudio(String url, String title, String artist, int id, double progress);

    /**
     * 投屏视频.
     * @param url 媒体url
     * @param title 标题
     * @param artist 播放器名称
     * @param id 视频ID
     * @param progress 进度
     * @return 错误码
     */
    int startPlayVideo(String url, String title, String artist, int id, double progress);

    int startWithUI(int castType);

    /**
     * castType is passed on each start and stop call, so a stop names the cast type it ends.
     */
    int stopConnect(int castType);

    int stopDiscovery(int castType);

    int stopPhotoShow();

    int stopPlay();

    //func by audio and video
    /**
     * 设置播放进度.
     * @param progress 播放进度
     * @return 错误码
     */
    int setProgress(long progress);

    /**
     * 获取当前播放进度.
     * @return 播放进度
     */
    long getProgress();

    /**
     * 获取当前播放时长.
     * @return 播放时长
     */
    long getDuration();

    /**
     * 设置播放速率.
     * @param rate 播放速率
     * @return 错误码
     */
    int setRate(float rate);

    /**
     * 获取当前播放速率.
     * @return 播放速率
     */
    float getRate();

    //func by audio
    /**
     * 获取当前音量.
     * @return 音量大小
     */
    int getVolume();

    /**
     * 设置音量.
     * @param volume 音量大小
     * @return 错误码
     */
    int setVolume(int volume);
}
