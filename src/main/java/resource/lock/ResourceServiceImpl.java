package resource.lock;

import android.content.Context;

import app.resource.ResourceRequest;
import app.resource.ResourceUtils;

import com.xiaomi.resource.lock.common.AllocationResult;
import com.xiaomi.resource.lock.common.ResourceLockLog;

public class ResourceServiceImpl implements ResourceService {

    private static volatile ResourceServiceImpl instance;

    private final Context context;

    public static ResourceServiceImpl getInstance(Context context) {
        if (instance == null) {
            synchronized (ResourceServiceImpl.class) {
                if (instance == null) {
                    instance = new ResourceServiceImpl(context);
                }
            }
        }
        return instance;
    }

    private ResourceServiceImpl(Context context) {
        this.context = context;
    }

    /**
     * Runtime support is checked on every call. If it changes between a require and its release,
     * the release goes to the other backend, which does not hold that session.
     */
    private ResourceService selectService() {
        boolean runtimeSupported = ResourceUtils.isRuntimeSupported(context);
        ResourceLockLog.logDebug("ResourceServiceImpl", "getInstance: lyraRuntimeSupported: " + runtimeSupported);
        return runtimeSupported ? ResourceLockServiceImpl.getInstance(context)
                : P2pLockServiceImpl.getInstance(context);
    }

    @Override
    public AllocationResult requireResource(ResourceRequest request) {
        return selectService().requireResource(request);
    }

    @Override
    public int releaseResource(ResourceRequest request) {
        return selectService().releaseResource(request);
    }

}
