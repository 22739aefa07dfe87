/*
 * Hands callers the dispatcher singleton, which picks a lock backend for each require.
 */
package resource.lock;

import android.content.Context;

import com.xiaomi.resource.lock.common.ResourceLockLog;

public abstract class ResourceServiceFactory {

    public static ResourceService getService(Context context) {
        ResourceLockLog.logDebug("ResourceServiceFactory", "getInstance");
        return ResourceServiceImpl.getInstance(context);
    }

}
