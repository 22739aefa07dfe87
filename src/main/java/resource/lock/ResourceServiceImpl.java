/*
 * Dispatches each require to the remote resource service when the runtime reports support, and to
 * the local P2P lock backend otherwise. sessionServices links each request to the backend that
 * served it, so the matching release goes to the same place.
 */
package resource.lock;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.resource.ResourceRequest;
import app.resource.ResourceUtils;

import com.xiaomi.resource.lock.common.AllocationResult;
import com.xiaomi.resource.lock.common.ResourceLockLog;

public class ResourceServiceImpl implements ResourceService {

    private static volatile ResourceServiceImpl instance;

    private final Context context;

    /**
     * Keyed by the request object, so a release finds its backend only with the same request or
     * one equal to it.
     */
    private final Map<ResourceRequest, ResourceService> sessionServices =
            Collections.synchronizedMap(new HashMap<ResourceRequest, ResourceService>());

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
     * Runtime support is checked on every require. A release goes to the backend that handled
     * the matching require, even if runtime support has changed in between.
     */
    private ResourceService selectService() {
        boolean runtimeSupported = ResourceUtils.isRuntimeSupported(context);
        ResourceLockLog.logDebug("ResourceServiceImpl", "getInstance: lyraRuntimeSupported: " + runtimeSupported);
        return runtimeSupported ? ResourceLockServiceImpl.getInstance(context)
                : P2pLockServiceImpl.getInstance(context);
    }

    @Override
    public AllocationResult requireResource(ResourceRequest request) {
        ResourceService service = selectService();
        // Stored before the call, so a release arriving while the require still waits already
        // finds this backend. A second require with the same request replaces the entry.
        sessionServices.put(request, service);
        return service.requireResource(request);
    }

    @Override
    public int releaseResource(ResourceRequest request) {
        ResourceService service = sessionServices.remove(request);
        // With no recorded backend, as for a release without a prior require, the backend is
        // chosen afresh from current runtime support.
        return (service != null ? service : selectService()).releaseResource(request);
    }

}
