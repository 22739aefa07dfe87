/*
 * Tracks one resource-lock request for a package and biz pair by watching content URI change
 * notifications under the lock authority and turning them into a completed result or listener
 * callbacks. registerResourceListener arms a timeout message on a dedicated countdown thread and
 * registers a ResourceObserver for this request's own notify path. When monitoring is set, it
 * registers a second observer for other businesses' release notices. The observers' UriMatcher
 * routes each URI to handleRequireResult, handleRelease or onReleaseResource; a require result
 * completes the future that requireResource blocks on, and if the countdown fires first, onTimeout
 * feeds a code-200 result through the same path.
 */
package app.resource;

import android.content.Context;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.xiaomi.resource.lock.common.AllocationResult;
import com.xiaomi.resource.lock.common.CallListener;
import com.xiaomi.resource.lock.common.Resource;
import com.xiaomi.resource.lock.common.ResourceLockLog;
import com.xiaomi.resource.lock.common.ResourceLockUri;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.util2.ThreadUtils;

public class RequestController {
    private String packageName;
    private String remoteDeviceId;
    private final Context context;
    private ContentObserver selfObserver;
    private ContentObserver otherObserver;
    /**
     * Completed by handleRequireResult; while it is null, parsed results are built and then
     * dropped.
     */
    private CompletableFuture pendingResult;
    /**
     * Handler of the countdown worker: it carries the what=1 timeout message, and observers are
     * built with it, so onChange, onTimeout and the result handling all run on that one thread.
     */
    private Handler timeoutHandler;
    private ThreadUtils.HandlerWorker countdownTimer;
    private CallListener listener;
    private String tag;
    private long timeoutMillis;
    /**
     * Read only inside registerResourceListener, so setMonitoring only takes effect at the next
     * registration.
     */
    private boolean monitoring;
    private ExecutorService executor;
    private final String bizId;
    /**
     * Path segment that scopes this request's notifications; see joinKey.
     */
    private final String lockKey;

    public RequestController(Context context, ResourceRequest request) {
        this.context = context;
        bizId = request.getBizId();
        packageName = request.getPackageName();
        tag = request.getTag();
        // Package "pkg" and biz "cast" give the key "pkg_cast", so the self observer listens under
        // notify/pkg_cast.
        lockKey = joinKey(request.getPackageName(), request.getBizId());
        remoteDeviceId = request.getRemoteDeviceId();
        initialize();
    }

    private String joinKey(String packageName, String bizId) {
        return packageName + "_" + bizId;
    }

    /**
     * Reached through matcher code 3 (notify/on_release_resource). A release by this controller's
     * own bizId is dropped, and any other biz's release is forwarded to listener.onStatus with the
     * releasing biz and its resource type.
     */
    private void onReleaseResource(Uri uri) {
        ResourceLockLog.logInfo("RequestController", "handleOnReleaseResource: uri=" + uri + ", mBizId=" + bizId);
        String bizId = uri.getQueryParameter("biz_id");
        String resourceType = uri.getQueryParameter("resource_type");
        if (TextUtils.equals(bizId, this.bizId)) {
            ResourceLockLog.logInfo("RequestController", "handleOnReleaseResource: release biz same as current, ignore");
            return;
        }
        if (listener != null) {
            listener.onStatus(bizId, resourceType);
        }
    }

    private void handleRelease(Uri uri) {
        ResourceLockLog.logInfo("RequestController", "handleRelease: uri=" + uri + ", mBizId=" + bizId);
        String remoteDeviceId = uri.getQueryParameter("remote_device_id");
        // The explicit null check rejects a notice without an id even when this controller's id is
        // also null, since TextUtils.equals treats two nulls as equal.
        if (remoteDeviceId != null && TextUtils.equals(remoteDeviceId, this.remoteDeviceId)) {
            String yieldBizId = uri.getQueryParameter("biz_id");
            String preemptBizId = uri.getQueryParameter("winner_biz_id");
            String resourceType = uri.getQueryParameter("resource_type");
            // Cancelling the countdown here stops onTimeout from later delivering a code-200
            // result for a request that has already been decided.
            timeoutHandler.removeCallbacksAndMessages(null);
            if (listener != null) {
                listener.onDecision(yieldBizId, preemptBizId, remoteDeviceId, resourceType);
            }
        } else {
            ResourceLockLog.logInfo("RequestController", "handleRelease: not same request, ignore. remoteDeviceId=" + remoteDeviceId + ", mRemoteDeviceId=" + this.remoteDeviceId);
        }
    }

    /**
     * Accepts only a result whose remote_device_id equals this request's, then cancels the
     * countdown and builds an AllocationResult from the query parameters. If require_resource_code
     * is absent, nothing completes, and with the countdown gone the waiter returns only when its
     * own get timeout runs out.
     */
    private void handleRequireResult(Uri uri) {
        ResourceLockLog.logInfo("RequestController", "handleRequireResult: uri=" + uri + ", mBizId=" + bizId);
        String remoteDeviceID = uri.getQueryParameter("remote_device_id");
        if (remoteDeviceID == null || !TextUtils.equals(remoteDeviceID, remoteDeviceId)) {
            ResourceLockLog.logInfo("RequestController", "handleRequireResult: not same request, ignore. remoteDeviceId=" + remoteDeviceID + ", mRemoteDeviceId=" + remoteDeviceId);
            return;
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        String bizId = uri.getQueryParameter("biz_id");
        String rspCode = uri.getQueryParameter("require_resource_code");
        String availRes = uri.getQueryParameter("require_available_resource");
        if (rspCode != null) {
            AllocationResult result = new AllocationResult(bizId);
            // A non-numeric code makes Integer.parseInt throw NumberFormatException out of this
            // method before any result is built.
            int code = Integer.parseInt(rspCode);
            result.setResultCode(code);
            // On the timeout path the URI has no require_available_resource, so null is passed
            // here.
            result.setAvailableResource(new Resource(availRes));
            result.setPackageName(packageName);
            result.setServiceName(tag);
            // Code 0 means this biz now holds the resource, so it is recorded as current. Any
            // other code takes the holder from cur_biz_id, which the synthesized timeout URI
            // leaves out, so that case records null.
            if (code == 0) {
                result.setCurBizId(bizId);
                if (pendingResult == null) return;
            } else {
                result.setCurBizId(uri.getQueryParameter("cur_biz_id"));
                if (pendingResult == null) return;
            }
            // A CompletableFuture completes only once, so a second result for the same future is
            // ignored.
            pendingResult.complete(result);
        }
    }

    /**
     * Must run before registerResourceListener, because every handler use reads timeoutHandler;
     * the executor is single-threaded with AbortPolicy.
     */
    private void initialize() {
        countdownTimer = ThreadUtils.newHandlerWorker("resource_lock_countdown", msg -> onTimeout(msg));
        timeoutHandler = countdownTimer.getHandler();
        executor = ThreadUtils.newExecutor("resource_lock_process", 1, new ThreadPoolExecutor.AbortPolicy(), null);
    }

    /**
     * Only what=1, sent by registerResourceListener, is acted on. The self observer is removed
     * first so a real result cannot arrive afterwards, and the synthesized URI carries this
     * request's own remote id so that it passes the device check in handleRequireResult. Returning
     * true marks every message as handled.
     */
    private boolean onTimeout(Message msg) {
        int what = msg.what;
        ResourceLockLog.logInfo("RequestController", "received timeout msg, msg.what=" + what + ", thread=" + Thread.currentThread().getName());
        if (what == 1) {
            unregister();
            // deliver a result with code 200 for this request
            Uri uri = Uri.parse("content://com.xiaomi.resource.lock")
                    .buildUpon()
                    .appendPath("notify")
                    .appendPath("require_result")
                    .appendQueryParameter("biz_id", bizId)
                    .appendQueryParameter("require_resource_code", String.valueOf(200))
                    .appendQueryParameter("remote_device_id", remoteDeviceId)
                    .build();
            handleRequireResult(uri);
        }
        return true;
    }

    /**
     * Removes only the observer for other businesses' releases and clears the flag, so a later
     * registerResourceListener does not add it back; the self observer stays.
     */
    public void cancelMonitor() {
        ResourceLockLog.logInfo("RequestController", "cancelMonitor: " + monitoring + ", mBizId=" + bizId);
        if (monitoring) {
            monitoring = false;
            context.getContentResolver().unregisterContentObserver(otherObserver);
        }
    }

    /**
     * Blocks the caller for up to timeout ms and returns null when no future is set. On a get
     * timeout, interruption or failed completion it logs, unregisters and returns null. Calling it
     * on the countdown thread blocks the very thread that would deliver the result.
     */
    public AllocationResult requireResource(long timeout) {
        try {
            if (pendingResult != null) {
                return (AllocationResult) pendingResult.get(timeout, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            ResourceLockLog.logErrorWithThrowable("RequestController", "requireResource: error", e);
            unregister();
        }
        return null;
    }

    /**
     * A timeout of 0 or less arms no countdown, so only the wait in requireResource bounds the
     * request. Calling it again re-arms the countdown and replaces both observers rather than
     * stacking them.
     */
    public void registerResourceListener(long timeout) {
        timeoutMillis = timeout;
        if (timeoutMillis > 0) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler.sendEmptyMessageDelayed(1, timeoutMillis);
        }
        // NO_MATCH is -1; codes 1 and 2 are the require_result and release_resource paths under
        // lockKey, and code 3 is the shared on_release_resource path. Both observers share this
        // one matcher.
        UriMatcher matcher = new UriMatcher(-1);
        matcher.addURI("com.xiaomi.resource.lock", "notify/on_release_resource", 3);
        matcher.addURI("com.xiaomi.resource.lock", "notify/" + lockKey + "/require_result", 1);
        matcher.addURI("com.xiaomi.resource.lock", "notify/" + lockKey + "/release_resource", 2);
        Uri selfResUri = ResourceLockUri.CONTENT_URI.buildUpon().appendPath("notify").appendPath(lockKey).build();
        if (selfObserver != null) {
            context.getContentResolver().unregisterContentObserver(selfObserver);
        }
        selfObserver = new ResourceObserver(timeoutHandler, this, matcher, hashCode() + "-self");
        ResourceLockLog.logInfo("RequestController", "registerResourceListener: register uri=" + selfResUri);
        // notifyForDescendants is true, so changes to both sub-paths under lockKey reach this
        // observer.
        context.getContentResolver().registerContentObserver(selfResUri, true, selfObserver);
        if (monitoring) {
            Uri otherResUri = ResourceLockUri.CONTENT_URI.buildUpon().appendPath("notify").appendPath("on_release_resource").build();
            ResourceLockLog.logInfo("RequestController", "registerResourceListener: listen other res status, otherBizReleaseUri=" + otherResUri);
            if (otherObserver != null) {
                context.getContentResolver().unregisterContentObserver(otherObserver);
            }
            // The hashCode-based tag only tells the two observers apart in log lines.
            otherObserver = new ResourceObserver(timeoutHandler, this, matcher, hashCode() + "-other");
            context.getContentResolver().registerContentObserver(otherResUri, true, otherObserver);
        }
    }

    public void setMonitoring(boolean monitoring) {
        this.monitoring = monitoring;
    }

    public void setCallback(ResourceCallback callback) {
    }

    public void setPendingResult(CompletableFuture pendingResult) {
        this.pendingResult = pendingResult;
    }

    public void setListener(CallListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels any pending countdown and removes the self observer. The other observer is left for
     * cancelMonitor, and the threads keep running until release.
     */
    public void unregister() {
        ResourceLockLog.logInfo("RequestController", "unregister: mBizId=" + bizId);
        timeoutHandler.removeCallbacksAndMessages(null);
        context.getContentResolver().unregisterContentObserver(selfObserver);
    }

    /**
     * Ends the countdown thread and the executor once the session is dropped; the controller is
     * not used again.
     */
    public void release() {
        countdownTimer.quit();
        executor.shutdown();
    }

    /**
     * Static nested class, so it reaches the controller's private handlers through the reference
     * it holds.
     */
    static class ResourceObserver extends ContentObserver {
        private final String bizId;
        private final String observerTag;
        private final RequestController controller;
        private final UriMatcher matcher;

        public ResourceObserver(Handler handler, RequestController controller, UriMatcher matcher, String observerTag) {
            super(handler);
            this.controller = controller;
            this.matcher = matcher;
            this.bizId = controller.bizId;
            this.observerTag = observerTag;
            ResourceLockLog.logInfo("RequestController", "ResourceObserver: mObserverTag=" + observerTag + ", observer=" + this.hashCode());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            ResourceLockLog.logInfo("RequestController", "onChange: selfChange=" + selfChange + ", uri=" + uri + ", mBizId=" + bizId + ", mObserverTag=" + observerTag + ", observer=" + this.hashCode());
            if (uri == null) return;
            int code = matcher.match(uri);
            ResourceLockLog.logInfo("RequestController", "onChange: match=" + code + ", mBizId=" + bizId + ", mObserverTag=" + observerTag + ", observer=" + this.hashCode());
            if (code == 1) {
                controller.handleRequireResult(uri);
            } else if (code == 2) {
                controller.handleRelease(uri);
            } else if (code == 3) {
                controller.onReleaseResource(uri);
            }
        }
    }
}
