/*
 * Static entry point that passes getLock and requireLock to one shared MiShareReceiver, created
 * lazily with a three-thread "callback" executor.
 */
package com.drariro.kit.lock;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * 外观实现类
 */
public final class LockProviderFacade {

    private static MiShareReceiver sClient;
    private static WeakReference<MiShareReceiver> sImplWeakRef;

    private LockProviderFacade() {
    }

    /**
     * 获取LockProvider的实现
     *
     * @return LockProvider 实例
     */
    private static synchronized LockProvider getImpl() {
        // When no strong reference is held, reuse the client that release kept weakly if it has
        // not been collected, otherwise build a new one; either way sClient is non-null
        // afterwards.
        if (sClient == null) {
            final MiShareReceiver client = sImplWeakRef != null ? sImplWeakRef.get() : null;
            sClient = client;
            sClient = client == null ? new MiShareReceiver(SafeCalls.newBoundedExecutor(3, 3, //NON-NLS
                    "callback")) : client; //NON-NLS
        }
        return sClient;
    }

    /**
     * 获取锁的实例
     */
    public static DrariRoLock getLock(String uri, String tag) {
        return getImpl().getLock(uri, tag);
    }

    /**
     * 释放客户端的强引用，只保留弱引用
     */
    public static synchronized void release() {
        // Drops the strong reference but keeps a weak one, so a later call revives the same client
        // if something else still holds it. Called twice in a row, the second call weakly
        // references null.
        sImplWeakRef = new WeakReference<>(sClient);
        sClient = null;
    }

    /**
     * 请求锁
     *
     * @param context  context
     * @param uri      uri
     * @param tag      tag
     * @param callback 执行异步的回调接口,持有锁和释放锁后都会响应
     * @return 返回锁物件
     */
    public static DrariRoLock requireLock(Context context, String uri, String tag,
            DrariRoLockCallback callback) {
        return getImpl().requireLock(context, uri, tag, callback);
    }
}
