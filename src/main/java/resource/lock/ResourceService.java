/*
 * Blocking require of a resource, giving an allocation result, and release, giving an integer
 * code.
 */
package resource.lock;

import app.resource.ResourceRequest;

import com.xiaomi.resource.lock.common.AllocationResult;

public interface ResourceService {

    AllocationResult requireResource(ResourceRequest request);

    int releaseResource(ResourceRequest request);

}
