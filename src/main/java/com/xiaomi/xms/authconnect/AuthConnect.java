package com.xiaomi.xms.authconnect;

import android.app.Application;

/**
 * Describe user authorization capabilities
 */
public class AuthConnect {
    /**
     * Initialize the AuthConnect SDK, must be called before using AuthConnect SDK.
     *
     * @param context The Application.
     */
    public static void init(Application context) {
        // Always the same shared manager. Call this before authSync so the base layer is set up
        // before any connect is tried.
        AuthConnectManager.getInstance().init(context);
    }

    /**
     * Synchronously perform user authorization, returns an AuthResult object containing the authorization result.
     * <p>
     * Attention: If the app needs to perform authorization operations when starting up, it is best to call it in a
     * background thread!
     *
     * @param authParams authorization parameters
     * @return an AuthResult object containing the authorization result.
     */
    public static AuthResult authSync(AuthParams authParams) {
        // Blocks the calling thread until a result or a timeout arrives. A null authParams returns
        // an error result and never throws.
        return AuthConnectManager.getInstance().syncAuth(authParams);
    }
}
