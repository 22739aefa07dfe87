/*
 * Forwards require and release calls to a remote resource service through a content-provider call,
 * tracking one RequestController per bizId and remote device to wait for the outcome.
 * requireResource sets up or reuses the controller and sends the request with callWithRetry. Only
 * when the remote accepts with call_result 0 does it block in the controller until a result or the
 * timeout. releaseResource sends the release and, once an answer arrives, removes and tears down
 * the controller.
 */
package resource.lock;

import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import app.resource.RequestController;
import app.resource.ResourceRequest;
import app.resource.ResourceUtils;

import com.xiaomi.resource.lock.common.AllocationResult;
import com.xiaomi.resource.lock.common.Call;
import com.xiaomi.resource.lock.common.ResourceLockLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

class ResourceLockServiceImpl implements ResourceService {

    private static final Uri resourceUri = Uri.parse("content://com.xiaomi.resource.lock");

    private static volatile ResourceLockServiceImpl instance;

    private final Context context;

    /**
     * One Binder per service instance, attached to every outgoing call as the same token.
     */
    private final Binder tokenBinder = new Binder();

    /**
     * Controllers keyed by bizId:remoteDeviceId; a repeat require with the same pair reuses the
     * controller.
     */
    private final Map<String, RequestController> sessions;

    public static ResourceLockServiceImpl getInstance(Context context) {
        if (instance == null) {
            synchronized (ResourceLockServiceImpl.class) {
                if (instance == null) {
                    instance = new ResourceLockServiceImpl(context);
                }
            }
        }
        return instance;
    }

    private ResourceLockServiceImpl(Context context) {
        this.context = context;
        sessions = new ConcurrentHashMap<>();
    }

    /**
     * Example: bizId "cam" and device "d1" give "cam:d1"; a null device id becomes the text
     * "null".
     */
    private String buildSessionKey(ResourceRequest request) {
        return request.getBizId() + ":" + request.getRemoteDeviceId();
    }

    /**
     * A null rule map gives null for every list built from it, while a present map missing the
     * action key gives an empty list.
     */
    private List<String> lookupList(String action, Map<String, List<String>> all) {
        if (all == null) {
            return null;
        }
        List<String> resources = all.get(action);
        return resources == null ? Collections.emptyList() : resources;
    }

    private Call buildCall(ResourceRequest request) {
        Map<String, List<String>> grab = request.getGrabRules();
        Map<String, List<String>> yield = request.getYieldRules();
        Call call = new Call(
                request.getBizId(),
                request.getPackageName(),
                request.getTag(),
                0,
                request.getResource(),
                lookupList("grab", grab),
                lookupList("yield", yield),
                lookupList("grab_all", grab),
                lookupList("grab_none", grab),
                lookupList("yield_all", yield),
                lookupList("yield_none", yield),
                request.getTimeoutMillis(),
                request.getRemoteDeviceId(),
                request.getBundle());
        // isExclusive sets the no-decision flag, which callers also send separately under
        // no_decision.
        call.setNoDecision(request.isExclusive());
        return call;
    }

    private Bundle callService(String method, Bundle extras) {
        extras.putBinder("dist_data_token_binder", tokenBinder);
        ResourceLockLog.logDebug("ResourceLockServiceImpl", "call: method=" + method + ", bundle=" + extras);
        return ResourceUtils.callWithRetry(context, resourceUri, method, extras);
    }

    @Override
    public AllocationResult requireResource(ResourceRequest request) {
        ResourceLockLog.logDebug("ResourceLockServiceImpl", "requireResource: sync require resource");
        CompletableFuture<AllocationResult> requireFuture = new CompletableFuture<>();
        // A reused controller has its listener, pending future, callback and monitoring reset
        // here, so the newest request's settings replace the old ones.
        RequestController controller = sessions.computeIfAbsent(buildSessionKey(request),
                key -> new RequestController(context, request));
        controller.setListener(request.getListener());
        controller.setPendingResult(requireFuture);
        controller.setCallback(null);
        controller.setMonitoring(request.isPersistent());
        controller.registerResourceListener(0L);

        Bundle extras = new Bundle();
        Call call = buildCall(request);
        extras.putParcelable("resource_call", call);
        extras.putLong("require_timestamp", call.getRequireTimestamp());
        extras.putBoolean("no_decision", call.getNoDecision());

        // call remote resource service
        Bundle response = callService("require_resources", extras);
        ResourceLockLog.logDebug("ResourceLockServiceImpl", "requireResource: sync response=" + response);

        // With no response the controller is unregistered but kept in sessions, and the caller
        // receives null rather than an AllocationResult.
        if (response == null) {
            controller.unregister();
            return null;
        }
        int callResultCode = response.getInt("call_result");
        ResourceLockLog.logDebug("ResourceLockServiceImpl", "requireResource: callResultCode=" + callResultCode);
        // A nonzero remote code comes back as the result code without waiting on the controller.
        if (callResultCode != 0) {
            controller.unregister();
            AllocationResult result = new AllocationResult(request.getBizId());
            result.setResultCode(callResultCode);
            return result;
        }
        // Blocks in the controller for up to the request's timeout.
        return controller.requireResource(request.getTimeoutMillis());
    }

    @Override
    public int releaseResource(ResourceRequest request) {
        Bundle extras = new Bundle();
        // The release carries the same Call fields as the require, rebuilt from this request.
        Call call = buildCall(request);
        extras.putParcelable("resource_call", call);
        extras.putLong("require_timestamp", call.getRequireTimestamp());
        extras.putBoolean("no_decision", call.getNoDecision());

        // call remote resource service
        Bundle response = callService("release_resources", extras);
        // Without a response the controller stays in sessions and 1 is returned; otherwise the
        // remote's call_result is returned after teardown.
        if (response == null) {
            return 1;
        }
        RequestController controller = sessions.remove(buildSessionKey(request));
        if (controller != null) {
            controller.unregister();
            controller.cancelMonitor();
            controller.release();
        }
        return response.getInt("call_result");
    }


}
