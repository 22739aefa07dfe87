package com.xiaomi.mirror.synergy;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Calls a method of the mirror app's call provider. Returns null when the provider is missing or
 * the call fails, so callers only have to handle a missing result.
 */
public final class CallMethod {
    public static final String AUTHORITY = "com.xiaomi.mirror.callprovider";
    public static final Uri CONTENT_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).build();
    private static final String TAG = "CallMethod";

    private CallMethod() {
    }

    public static Bundle doCall(ContentResolver resolver, String method, String arg, Bundle extras) {
        try {
            return resolver.call(CONTENT_URI, method, arg, extras);
        } catch (Exception e) {
            Log.w(TAG, "call " + method + " failed: " + e);
            return null;
        }
    }
}
