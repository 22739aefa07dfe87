/*
 * Manages one connection to a remote auth service and runs authorization either asynchronously
 * with a callback or synchronously with a returned AuthResult. Subclasses supply connect,
 * disconnect, the binding check and base init, and the connection layer reports back through
 * onConnectSuccess or onConnectError. Async requests made while disconnected are queued in
 * pendingRequests. They are later replayed through auth on success or failed with code -100 on
 * error. The sync path runs on a pool thread through CompletableFuture and blocks on a
 * CountDownLatch that either connect callback releases. It then calls the service directly.
 */
package com.xiaomi.xms.authconnect;

import android.app.Application;
import android.os.Bundle;
import android.util.Pair;

import com.xiaomi.xms.auth.IAuthService;
import com.xiaomi.xms.auth.IAuthServiceCallback;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 鉴权链接管理者
 */
abstract class AuthConnectManager {

    /**
     * 等待链接使用
     */
    private final List pendingRequests = new CopyOnWriteArrayList();

    /**
     * 链接锁
     */
    private CountDownLatch connectLatch;

    /**
     * 错误的Bundle
     */
    private Bundle errorBundle;

    /**
     * 鉴权的服务
     */
    private IAuthService authService;

    /**
     * Returns the single instance created by the nested Holder class, which is a
     * RealAuthConnectManager.
     */
    public static AuthConnectManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 同步链接然后鉴权
     *
     * @param authParams 授权参数
     * @return 授权结果
     */
    private synchronized AuthResult connectAndAuthSync(AuthParams authParams) {
        // The method is synchronized, so only one sync caller at a time creates and waits on
        // connectLatch; a second caller cannot replace the latch the first is waiting on.
        AuthResult authResult;
        try {
            if (!isConnected()) {
                // 等待链接成功
                connectLatch = new CountDownLatch(1);
                connect();
                // Waits at most authParams.timeout ms, and await returns true once
                // onConnectSuccess or onConnectError counts down. With a timeout of zero or less,
                // await does not wait, so the result is a timeout unless the latch was already
                // released during connect().
                boolean isTimeout = !connectLatch.await(authParams.timeout, TimeUnit.MILLISECONDS);
                // Cleared so that connect callbacks arriving later find no latch to count down.
                connectLatch = null;
                if (isTimeout) {
                    LogUtils.logInfo("AuthConnectManager", "Sync connect timed out!");
                    return AuthResult.ofTimeout("Sync connect timed out!");
                }
                // A released latch does not mean success, because onConnectError also counts down
                // after nulling authService. The connection is therefore checked again, and the
                // bundle saved by onConnectError is returned.
                if (!isConnected()) {
                    LogUtils.logInfo("AuthConnectManager", "Sync connect error.");
                    return AuthResult.ofErrorWithBundle("Sync connect error.", errorBundle);
                }
            }
            // Blocking remote call; a null reply becomes code -100 with "Empty object." in
            // fromBundle.
            authResult = AuthResult.fromBundle(authService.syncAuth(authParams.toBundle()));
        } catch (Exception e) {
            LogUtils.logError("AuthConnectManager", "Sync auth error", e);
            authResult = AuthResult.ofError("Sync auth error, " + e.getMessage());
        }
        return authResult;
    }

    /**
     * 执行同步鉴权
     *
     * @param authParams 授权参数
     * @return 鉴权的结果
     */
    private AuthResult runSyncAuth(AuthParams authParams) {
        // The supplier in syncAuth calls this, so the locked connect-and-auth runs on the pool
        // thread.
        return connectAndAuthSync(authParams);
    }

    /**
     * 异步鉴权，未链接时先加入等待列表并执行链接，链接成功后再鉴权。
     *
     * @param authParams The parameters passed in {@link AuthParams}.
     * @param callback 客户鉴权的回调 The result of authorization operation, where
     *                 {@link AuthCallback#onAuthSuccess()} represents successful operation,
     *                 {@link AuthCallback#onAuthError(int, String, Bundle)} indicates exception error.
     */
    void auth(AuthParams authParams, AuthCallback callback) {
        // With no callback there is nowhere to report, so the request is dropped without a log.
        if (callback == null) {
            return;
        }
        if (authParams == null) {
            LogUtils.logInfo("AuthConnectManager", "Auth params are unavailable.");
            callback.onAuthError(-100, "Auth params are unavailable.", null);
            return;
        }
        try {
            // 未链接
            if (!isConnected()) {
                LogUtils.logInfo("AuthConnectManager", "Auth connect.");
                // 将鉴权任务添加到待执行列表
                pendingRequests.add(new Pair(authParams, callback));
                // 执行链接
                connect();
                return;
            }
            // 执行鉴权
            authService.auth(authParams.toBundle(), new IAuthServiceCallback.Stub() {

                @Override
                public void onAuthResult(Bundle bundle) {
                    // Runs when the service replies. A result_code of 0 means success, the same
                    // rule as AuthResult.isSuccess, and a bundle with no result_code also reads as
                    // 0.
                    if (bundle == null) {
                        LogUtils.logInfo("AuthConnectManager", "Connection result is null.");
                        callback.onAuthError(-100, "Connection result is null.", null);
                        return;
                    }
                    int resultCode = bundle.getInt("result_code");
                    if (resultCode == 0) {
                        LogUtils.logInfo("AuthConnectManager", "auth succeeded!!!");
                        callback.onAuthSuccess();
                    } else {
                        String errorMsg = bundle.getString("result_msg");
                        Bundle errorBundle = bundle.getBundle("result_extra_bundle");
                        LogUtils.logInfo("AuthConnectManager", "auth failed resultCode: " + resultCode
                                + ", errorMessage: " + errorMsg + ", errorBundle: " + errorBundle);
                        callback.onAuthError(resultCode, errorMsg, errorBundle);
                    }
                }
            });
        } catch (Exception e) {
            // Remote or runtime failures from the service call reach the callback as -100 with the
            // exception message.
            LogUtils.logError("AuthConnectManager", "auth error", e);
            callback.onAuthError(-100, "Auth error, " + e.getMessage(), null);
        }
    }

    /**
     * 服务是否链接成功
     *
     * @return 链接成功为true，反之为false。
     */
    boolean isConnected() {
        // Needs both a stored service and a live binding; if either is missing, auth() queues and
        // reconnects.
        return authService != null && isBoundToService();
    }

    /**
     * 链接鉴权服务
     */
    abstract void connect();

    /**
     * 取消绑定服务
     */
    abstract void disconnect();

    void init(Application application) {
        initBase(application);
    }

    /**
     * Whether Bound To service
     *
     * @return Boolean
     */
    abstract boolean isBoundToService();

    /**
     * 链接错误
     *
     * @param errorCode   错误码
     * @param errorMessage 错误消息
     * @param errorBundle  错误的Bundle
     */
    void onConnectError(int errorCode, String errorMessage, Bundle errorBundle) {
        LogUtils.logDebug("AuthConnectManager", "onConnectError errorCode: " + errorCode
                + ", errorMessage: " + errorMessage + ", errorBundle: " + errorBundle);
        // Kept for connectAndAuthSync to return once its latch is released. The origin code and
        // message are written into that same bundle object.
        this.errorBundle = errorBundle;
        if (errorBundle != null) {
            errorBundle.putInt("auth_bundle_origin_code", errorCode);
            errorBundle.putString("auth_bundle_origin_message", errorMessage);
        }
        // 清理服务
        authService = null;
        // Read into a local because connectAndAuthSync may set the field to null at the same time.
        CountDownLatch latch = connectLatch;
        if (latch != null) {
            latch.countDown();
        }
        // 清理等待列表
        for (Object pendingRequest : pendingRequests) {
            // CopyOnWriteArrayList iterates over a snapshot, so removing each entry inside the
            // loop is allowed; entries added during the loop are not seen here.
            Pair pair = (Pair) pendingRequest;
            pendingRequests.remove(pair);
            ((AuthCallback) pair.second).onAuthError(-100, "Connection failed.",
                this.errorBundle);
        }
        // 取消对服务的绑定
        disconnect();
    }

    /**
     * 链接成功
     *
     * @param authService 鉴权服务
     */
    void onConnectSuccess(IAuthService authService) {
        // After logging, the saved error is cleared and the service stored before waiters are
        // woken, so a woken sync caller finds isConnected true.
        LogUtils.logDebug("AuthConnectManager", "onConnectSuccess service: " + authService);
        // Clear error bundle.
        errorBundle = null;
        // 保存鉴权服务
        this.authService = authService;
        // 唤醒等待中的鉴权请求
        CountDownLatch latch = connectLatch;
        if (latch != null) {
            latch.countDown();
        }
        // 执行等待中的鉴权
        for (Object pendingRequest : pendingRequests) {
            // Each queued request re-enters auth(). With authService now set it goes straight to
            // the service, unless isBoundToService is false, in which case it is queued again and
            // connect() runs once more.
            Pair pair = (Pair) pendingRequest;
            pendingRequests.remove(pair);
            auth((AuthParams) pair.first, (AuthCallback) pair.second);
        }
    }

    /**
     * 初始化
     *
     * @param application 应用上下文
     */
    abstract void initBase(Application application);

    /**
     * 同步鉴权
     *
     * @param authParams {@link AuthParams}.
     * @return {@link AuthResult}.
     */
    AuthResult syncAuth(AuthParams authParams) {
        // Returns the -100 error without starting any pool task.
        if (authParams == null) {
            LogUtils.logInfo("AuthConnectManager", "Sync auth params are unavailable.");
            return AuthResult.ofError("Sync auth params are unavailable.");
        }
        // supplyAsync without an executor uses the common ForkJoinPool.
        CompletableFuture<AuthResult> future = CompletableFuture.supplyAsync(() -> runSyncAuth(authParams));
        AuthResult authResult;
        try {
            // Zero or less means get waits without limit. With timeout 3000, the latch and get
            // each wait up to 3000 ms, so whichever expires first decides between "Sync connect
            // timed out!" and "Sync auth timed out!".
            authResult = authParams.timeout > 0L ? future.get(authParams.timeout, TimeUnit.MILLISECONDS)
                    : future.get();
        } catch (TimeoutException e) {
            authResult = AuthResult.ofTimeout("Sync auth timed out!");
        } catch (Exception e) {
            LogUtils.logError("AuthConnectManager", "Sync auth error.", e);
            authResult = AuthResult.ofError("Sync auth error, " + e.getMessage());
        }
        // After completion this has no effect; after a timeout it marks the future cancelled so
        // its late result is never read.
        future.cancel(true);
        // Cleared after every sync call so a later call does not return an old connect error.
        errorBundle = null;
        LogUtils.logInfo("AuthConnectManager", "Sync auth result: " + authResult);
        return authResult;
    }

    /**
     * INSTANCE is built on the first getInstance call, and class initialization ensures it is
     * built once.
     */
    private static class Holder {

        /**
         * The instance of the {@link AuthConnectManager}.
         */
        private static final AuthConnectManager INSTANCE = new RealAuthConnectManager();
    }
}
