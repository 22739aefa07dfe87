package app.resource;

import com.xiaomi.resource.lock.common.AllocationResult;

/**
 * Receives the outcome of a resource request once it is decided.
 */
public interface ResourceCallback {
    void onResult(AllocationResult result);
}
