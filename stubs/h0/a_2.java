// Stand-in for h0.a_2 (library not served here): the obfuscated name of androidx LocalBroadcastManager, delegating to the real-named stand-in.
package h0;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** LocalBroadcastManager under its minified name: b getInstance, d sendBroadcast. Same broadcasts, same receivers. */
public final class a_2 {
    private static a_2 sInstance;

    private final LocalBroadcastManager mManager;

    private a_2(LocalBroadcastManager manager) {
        mManager = manager;
    }

    /** getInstance. */
    public static synchronized a_2 b(Context context) {
        if (sInstance == null) {
            sInstance = new a_2(LocalBroadcastManager.getInstance(context));
        }
        return sInstance;
    }

    /** sendBroadcast. */
    public boolean d(Intent intent) {
        return mManager.sendBroadcast(intent);
    }
}
