// Stand-in for androidx.core.content.ContextCompat (library not served here): only the members the app calls.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

/** Static helpers over android.content.Context. */
public class ContextCompat {
    private ContextCompat() {
    }

    /** Whether this process holds the permission: PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new NullPointerException("permission must be non-null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
