/*
 * Immutable description of one resource-lock request, created only through Builder. build fills in
 * defaults for the package name, timeout and resource. It also packs bandwidth, latency and a link
 * choice derived from the resource type into a BusinessProfile attached to a Bundle.
 * RequestController reads the biz id, package, tag and remote device id, while
 * ResourceConflictManager reads the grab and yield rule maps.
 */
package app.resource;

import android.content.Context;
import android.os.Bundle;

import com.xiaomi.continuity.channel.BusinessProfile;
import com.xiaomi.resource.lock.common.CallListener;
import com.xiaomi.resource.lock.common.Resource;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ResourceRequest {
    private final String bizId;
    private final String packageName;
    private final Bundle bundle;
    private final String remoteDeviceId;
    /**
     * Stored in milliseconds; build defaults it to 5000 when no timeout was set.
     */
    private final long timeoutMillis;
    private final Resource resource;
    private final CallListener listener;
    private final String tag;
    /**
     * Maps "grab_all" and "grab_none" to lists of biz ids; ResourceConflictManager treats a null
     * map as having neither list.
     */
    private final Map grabRules;
    /**
     * Maps "yield_all" and "yield_none" to lists of biz ids, read the same way by needYield.
     */
    private final Map yieldRules;
    private final boolean persistent;
    private final boolean exclusive;

    private ResourceRequest(String bizId,
                            String packageName,
                            String serviceName,
                            Resource resource,
                            Map grabRules,
                            Map yieldRules,
                            long timeoutMillis,
                            String remoteDeviceId,
                            CallListener listener,
                            Bundle bundle,
                            boolean persistent,
                            boolean exclusive) {
        this.bizId = bizId;
        this.packageName = packageName;
        this.tag = serviceName;
        this.resource = resource;
        this.grabRules = grabRules;
        this.yieldRules = yieldRules;
        this.timeoutMillis = timeoutMillis;
        this.remoteDeviceId = remoteDeviceId;
        this.listener = listener;
        this.bundle = bundle;
        this.persistent = persistent;
        this.exclusive = exclusive;
    }

    public String getBizId() {
        return bizId;
    }

    public Map getGrabRules() {
        return grabRules;
    }

    public String getPackageName() {
        return packageName;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public String getRemoteDeviceId() {
        return remoteDeviceId;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public Resource getResource() {
        return resource;
    }

    public CallListener getListener() {
        return listener;
    }

    public String getTag() {
        return tag;
    }

    public Map getYieldRules() {
        return yieldRules;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public static class Builder {
        private final Context context;
        private final String bizId;
        private ResProfile resProfile;

        private boolean exclusive;
        private boolean persistent;
        private String packageName;
        private String tag;
        private String remoteDeviceId;
        /**
         * -1 marks an unset timeout, so setTimeout(-1, MILLISECONDS) is replaced by the 5-second
         * default.
         */
        private long timeoutMillis = -1;
        private Resource resource;
        private com.xiaomi.resource.lock.common.CallListener listener;

        private Map grabRules = null;
        private Map yieldRules = null;

        public Builder(Context context, String bizId) {
            this.context = context;
            this.bizId = bizId;
        }

        /**
         * Defaults apply only to values left unset: the context's package name, 5 seconds (5000
         * ms) and a "res:none" resource. A missing ResProfile gives zero bandwidth and latency
         * hints.
         */
        public ResourceRequest build() {
            if (packageName == null) packageName = context.getPackageName();
            if (timeoutMillis == -1) timeoutMillis = TimeUnit.SECONDS.toMillis(5);
            if (resource == null) resource = new Resource("res:none");

            Bundle bundle = new Bundle();
            if (resProfile == null) resProfile = new ResProfile();

            BusinessProfile profile = new BusinessProfile(bizId);
            profile.setBandwidth(resProfile.getBandwidthSuggest(), resProfile.getBandwidthMin());
            profile.setLatency(resProfile.getLatencySuggest(), resProfile.getLatencyMax());

            // Four channel types map to a link choice: wlan to WLAN_PREFER, wlan_only to
            // WLAN_ONLY, p2p to P2P_PREFER and p2p_only to P2P_ONLY. Any other type, including the
            // "res:none" default, keeps DEFAULT.
            BusinessProfile.LinkChoice linkChoice = BusinessProfile.LinkChoice.DEFAULT;
            if ("res:channel_wlan".equals(resource.getType())) {
                linkChoice = BusinessProfile.LinkChoice.WLAN_PREFER;
            } else if ("res:channel_wlan_only".equals(resource.getType())) {
                linkChoice = BusinessProfile.LinkChoice.WLAN_ONLY;
            } else if ("res:channel_p2p".equals(resource.getType())) {
                linkChoice = BusinessProfile.LinkChoice.P2P_PREFER;
            } else if ("res:channel_p2p_only".equals(resource.getType())) {
                linkChoice = BusinessProfile.LinkChoice.P2P_ONLY;
            }
            profile.setLinkChoice(linkChoice);
            // The same bundle is the one handed to the request, so it carries the profile.
            profile.attachTo(bundle, bizId);

            return new ResourceRequest(bizId, packageName, tag, resource, grabRules, yieldRules, timeoutMillis, remoteDeviceId, listener, bundle, persistent, exclusive);
        }

        public Builder setPersistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        public Builder setRemoteDeviceId(String remoteDeviceId) {
            this.remoteDeviceId = remoteDeviceId;
            return this;
        }

        /**
         * TimeUnit.toMillis saturates instead of overflowing, so a huge value in seconds becomes
         * Long.MAX_VALUE ms.
         */
        public Builder setTimeout(long timeout, TimeUnit timeUnit) {
            this.timeoutMillis = timeUnit.toMillis(timeout);
            return this;
        }

        public Builder setResource(Resource resource) {
            this.resource = resource;
            return this;
        }

        public Builder setListener(CallListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }
    }
}
