/*
 * Connects the manager to the base connection layer: connect, disconnect, the binding check and
 * init all go to XmsBase with one shared Connection. That Connection's callbacks feed
 * onConnectSuccess and onConnectError.
 */
package com.xiaomi.xms.authconnect;

import android.app.Application;
import android.os.Bundle;

import com.xiaomi.xms.auth.IAuthService;
import com.xiaomi.xms.base.Connection;
import com.xiaomi.xms.base.XmsBase;

/**
 * 真实的鉴权链接器
 */
class RealAuthConnectManager extends AuthConnectManager {

    /**
     * base模块的Connection回调
     */
    private final Connection connection = new Connection<IAuthService>() {

        @Override
        public void onFailure(int errorCode, String errorMessage, Bundle extraBundle) {
            // The base code and message are replaced by -100 and a fixed text; only the extra
            // bundle passes through.
            onConnectError(-100, "Connection failed.", extraBundle);
        }

        @Override
        public void onConnected(IAuthService authService) {
            onConnectSuccess(authService);
        }
    };

    @Override
    void connect() {
        LogUtils.logDebug("AuthConnectManagerForApk", "connect");
        XmsBase.connect(connection);
    }

    @Override
    void disconnect() {
        LogUtils.logDebug("AuthConnectManagerForApk", "disconnect");
        XmsBase.disconnect(connection);
    }

    @Override
    boolean isBoundToService() {
        // Checks the same connection object that connect() registered.
        return XmsBase.isConnected(connection);
    }

    @Override
    void initBase(Application application) {
        LogUtils.logDebug("AuthConnectManagerForApk", "onInit");
        XmsBase.init(application);
    }
}
