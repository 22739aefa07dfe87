package com.drariro.kit.lock;

import android.content.Context;

/**
 * lock core client provider
 */
public interface LockProvider {
    /**
     * 投屏锁
     */
    String P2P_LOCK_NAME = "urn:mi-lock:local-device:P2P";

    /**
     * 音频锁
     */
    String AUDIO_LOCK_NAME = "urn:mi-lock:local-device:audio";


    /**
     * 获取锁的实例
     *
     * @param uri 需要请求的锁
     * @param tag 持有锁实例的标志
     * @return 锁实例
     */
    DrariRoLock getLock(String uri, String tag);

    /**
     * 请求锁
     *
     * @param context  context
     * @param uri      uri
     * @param tag      tag
     * @param callback 执行异步的回调接口,持有锁和释放锁后都会响应
     * @return 锁实例
     */
    DrariRoLock requireLock(Context context, String uri, String tag, DrariRoLockCallback callback);
}
