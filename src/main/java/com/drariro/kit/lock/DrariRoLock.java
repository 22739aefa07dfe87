package com.drariro.kit.lock;

public interface DrariRoLock {

    /**
     * 以默认的最长时长请求锁
     */
    default int requestLock() {
        // Integer.MAX_VALUE milliseconds is about 24.8 days, which in practice means waiting until
        // granted.
        return requestLock(Integer.MAX_VALUE);
    }

    /**
     * 在给定时长内请求锁
     *
     * @param timeoutInMillis 时长
     * @return status code .
     */
    int requestLock(long timeoutInMillis);

    /**
     * 尝试请求锁
     */
    void requestTryLock();

    /**
     * 请求释放锁
     *
     * @return status code .
     */
    int requestUnlock();

    /**
     * 释放锁实例
     */
    int release();

    /**
     * 锁是否已经失效
     */
    boolean isReleased();

    /**
     * 锁的uri 标志， URI
     */
    String uri();

    /**
     * 获得持有当前锁对象的的 tag 标识
     */
    String tag();

    /**
     * 设置弱引用的 LockStatusListener
     */
    void setWeakLockStatusListener(LockStatusListener listener);

    /**
     * 注销 LockStatusListener
     */
    default void cleanLockStatusListener() {
        // Passing null detaches the current listener.
        setWeakLockStatusListener(null);
    }

    /**
     * 获得当前 uri 上锁的持有者信息
     */
    LockHolder getCurrentLockHolder();
}
