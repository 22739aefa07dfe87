package com.xiaomi.xms.base;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public abstract class Connection<T extends IInterface> {

    private volatile int flags;
    private volatile IInterface service;

    public void onProgress(float progress) {}

    /**
     * 通知错误
     *
     * @param errorCode   错误码
     * @param errorMessage 错误消息
     * @param errorBundle Bundle
     */
    final void dispatchError(int errorCode, String errorMessage, Bundle errorBundle) {
        // An error is ignored while the held binder still answers a ping, so a late failure cannot
        // tear down a live connection.
        if (isBinderAlive()) {
            return;
        }
        // Cleared before onFailure so isBinderAlive already reports false inside the callback.
        service = null;
        onFailure(errorCode, errorMessage, errorBundle);
    }

    /**
     * 通知服务已经绑定
     *
     * @param service service.
     */
    final void attachService(T service) {
        // Stored before onConnected so the callback already sees the service as held.
        this.service = service;
        onConnected(service);
    }

    /**
     * binder是否是活的
     *
     * @return 如果是活的返回true，否则返回false。
     */
    final boolean isBinderAlive() {
        if (service == null) {
            return false;
        }
        IBinder binder = service.asBinder();
        // The binder must be alive and also answer a ping; either check failing counts as dead.
        if (binder != null && binder.isBinderAlive() && binder.pingBinder()) {
            return true;
        }
        return false;
    }

    /**
     * 通知进度。
     *
     * @param progress 进度值
     */
    final void notifyProgress(float progress) {
        onProgress(progress);
    }

    /**
     * 是否有flag存在
     *
     * @param flag flag.
     * @return 如果存在返回true，否则返回false。
     */
    final boolean hasFlag(int flag) {
        // True when any bit of flag is set in flags; a flag of 0 is always false.
        return (flag & flags) != 0;
    }

    /**
     * 当aidl service 失败时被调用
     *
     * @param errorCode   错误码
     * @param errorMessage 错误消息
     * @param errorBundle  错误bundle
     */
    public abstract void onFailure(int errorCode, String errorMessage, Bundle errorBundle);

    /**
     * 当aidl service链接绑定时
     *
     * @param service 已经绑定的服务
     */
    public abstract void onConnected(T service);
}
