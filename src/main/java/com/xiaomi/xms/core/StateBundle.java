package com.xiaomi.xms.core;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Read view of a state update from the service framework. The state code says which other values
 * are present: 0 error (error code, message and the install result, if an install was tried),
 * 1 connected (the service binder), 2 the user must confirm (an intent showing the dialog),
 * 3 progress (0..1).
 */
public class StateBundle {
    public static final String KEY_STATE_CODE = "state_code";
    public static final String KEY_PROGRESS = "progress";
    public static final String KEY_BINDER = "binder";
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_ERROR_MESSAGE = "error_message";
    public static final String KEY_INSTALL_RESULT = "install_result";
    public static final String KEY_USER_CONFIRMATION_INTENT = "user_confirmation_intent";

    private final Bundle bundle;

    public StateBundle(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    /**
     * -1 when the update carries no state code.
     */
    public int getStateCode() {
        return this.bundle.getInt(KEY_STATE_CODE, -1);
    }

    public float getProgress() {
        return this.bundle.getFloat(KEY_PROGRESS, 0f);
    }

    public IBinder getBinder() {
        return this.bundle.getBinder(KEY_BINDER);
    }

    public int getErrorCode() {
        return this.bundle.getInt(KEY_ERROR_CODE, -100);
    }

    public String getErrorMessage() {
        return this.bundle.getString(KEY_ERROR_MESSAGE);
    }

    public Bundle getInstallResult() {
        return this.bundle.getBundle(KEY_INSTALL_RESULT);
    }

    public PendingIntent getUserConfirmationIntent() {
        return this.bundle.getParcelable(KEY_USER_CONFIRMATION_INTENT, PendingIntent.class);
    }
}
