/*
 * Process-wide singleton that passes a finished event name and Bundle to NetBusManager.track.
 * SdkCommonReporter obtains it once with the channel constant and calls track to deliver each
 * report.
 */
package com.xiaomi.continuity.report;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.continuity.netbus.NetBusManager;
import com.xiaomi.continuity.netbus.utils.Log;

class Reporter {
    private static final String TAG = ConstantCommon.TAG + Reporter.class.getSimpleName();
    private Context mContext;
    private String mCurrentPkg;

    /**
     * Obtained from NetBusManager.getInstance with the application context.
     */
    private NetBusManager mService = null;

    private static Reporter mInstance = null;

    private Reporter(Context context, String channel) {
        if (context == null) {
            Log.e(TAG, "Reporter get context null");
            return;
        }
        // Keeping the application context means the long-lived singleton does not hold the
        // caller's Activity or Service.
        mContext = context.getApplicationContext();
        mCurrentPkg = context.getPackageName();
        mService = NetBusManager.getInstance(mContext);
    }

    /**
     * Returns null, without creating anything, on a null context or empty channel. The first
     * successful call fixes the context, and later calls ignore their arguments; the channel is
     * checked but never stored.
     */
    public static synchronized Reporter getInstance(Context context, String channel) {
        if (context == null || TextUtils.isEmpty(channel)) {
            Log.e(TAG, "can't init LyraReport fail.");
            return null;
        }
        if (mInstance == null) {
            mInstance = new Reporter(context, channel);
        }
        return mInstance;
    }

    public void track(String eventName, Bundle extraInfo) {
        Log.d(TAG, "track, eventName: " + eventName);

        if(mService == null) {
            Log.e(TAG, "track error : mService is null");
        }

        mService.track(eventName, extraInfo);
    }
}
