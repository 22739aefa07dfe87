package com.xiaomi.mirror;

import android.content.Context;
import android.os.Bundle;

import com.xiaomi.mirror.synergy.CallMethod;

/**
 * Client of the mirror (screen projection) app. One instance per process, made by get.
 */
public class MirrorManager {
    private static MirrorManager instance;
    private final Context context;

    private MirrorManager(Context context) {
        this.context = context;
    }

    public static synchronized MirrorManager get(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new MirrorManager(appContext != null ? appContext : context);
        }
        return instance;
    }

    /**
     * Whether a mirroring session is running. False when the mirror app does not answer.
     */
    public boolean isWorking() {
        Bundle result = CallMethod.doCall(this.context.getContentResolver(), "isWorking", null, null);
        return result != null && result.getBoolean("enable");
    }
}
