/*
 * Tracks supported feature names in three forms: a runtime set that initRuntimeFeature fills and
 * onNfcSupportChange toggles, an SDK set built lazily on first request, and JSON strings shaped
 * like {"features":[...]} that build writes and parse reads. String queries go through parse,
 * which returns an empty holder on null, empty or malformed input instead of throwing. Runtime
 * queries return a three-state Status so callers can tell uninitialised from unsupported. Both
 * sets are static and shared across the process.
 */
package com.xiaomi.continuity;

import android.text.TextUtils;
import android.util.ArraySet;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionFeatureHelper {

    /**
     * These JSON keys are shared by build and parse; renaming either stops old strings from being
     * read.
     */
    private static final String TAG_VERSION  = "version";
    private static final String TAG_FEATURES = "features";

    /**
     * A concurrent set lets lookups run while onNfcSupportChange adds or removes; an empty set is
     * what marks the uninitialised state.
     */
    private static final Set<String> sRuntimeFeature = new CopyOnWriteArraySet<>();
    /**
     * Stays null until getSdkFeatures first runs, then holds the same HashSet for the rest of the
     * process.
     */
    private static Set<String> sSdkFeatures = null;


    /**
     * Returned by hasRuntimeFeature: NOT_INIT means the runtime set was empty when asked.
     */
    public enum Status {
        OK,
        NOT_OK,
        NOT_INIT,
    }

    /**
     * register in channel
     */
    public static class FeatureType {
        /**
         * Feature names are matched by exact, case-sensitive equality, so the literal counts, not
         * the constant name; CHANNEL_SUPPORT_QOS_DECISION, for example, is stored as
         * channel.RT_SUPPORT_QOS_DECISION.
         */
        public static final String CONFIRM_WITH_USER_DATA            = "channel.CONFIRM_WITH_USER_DATA";
        public static final String NOTIFY_QOS_STATUS_CHANGED         = "channel.NOTIFY_QOS_STATUS_CHANGED";
        public static final String NOTIFY_SERVER_CONNECTED           = "channel.NOTIFY_SERVER_CONNECTED";
        public static final String SDK_SUPPORT_NEGOTIATION           = "channel.SDK_SUPPORT_NEGOTIATION";
        public static final String SDK_SUPPORT_USER_SECURITY_KEY     = "channel.SDK_SUPPORT_USER_SECURITY_KEY";
        public static final String RECEIVE_WITH_PAYLOAD_INFO         = "channel.RECEIVE_WITH_PAYLOAD_INFO";
        public static final String CHANNEL_SUPPORT_SHARE_MEMORY      = "channel.SUPPORT_SHARE_MEMORY";
        public static final String CHANNEL_SUPPORT_SERVER_OPTIONS    = "channel.SUPPORT_SERVER_OPTIONS";
        public static final String CHANNEL_SET_CHANNEL_OPTIONS       = "channel.CHANNEL_SET_CHANNEL_OPTIONS";
        public static final String CHANNEL_SUPPORT_QOS_DECISION      = "channel.RT_SUPPORT_QOS_DECISION";
        public static final String CHANNEL_SUPPORT_REMOTE_CONNECTION = "channel.CHANNEL_SUPPORT_REMOTE_CONNECTION";
        public static final String CHANNEL_SUPPORT_WIFI_AWARE_CONNECT = "channel.SUPPORT_WIFI_AWARE_CONNECT";

        /**
         * register in device
         */
        public static final String DEVICE_DEVICE_INFO_V2             = "device.DEVICE_INFO_V2";
        public static final String DEVICE_GET_LINK_ADDRESS_LIST      = "device.GET_LINK_ADDRESS_LIST";
        public static final String DEVICE_DEVICE_POSITION_INFO       = "device.DEVICE_POSITION_INFO";

        /**
         * register in global
         */
        public static final String GLOBAL_PERMISSION_MISHARE         = "global.PERMISSION_MISHARE";

        /**
         * register in event
         */
        public static final String EVENT = "event";

        /**
         * register in report
         */
        public static final String SUPPORT_SDK_REPORT = "report.SUPPORT_SDK_REPORT";

        /**
         * register in netbus
         */
        public static final String SUPPORT_DISC_ADV_OPTION_V2 = "netbus.DISC_ADV_OPTION_V2";
        public static final String NETBUS_BLE_APPLE_BLE       = "netbus.BLE.APPLE_BLE";
        public static final String NETBUS_NFC                 = "netbus.NFC";
        public static final String SUPPORT_DISC_AUTO_SCAN     = "netbus.DISC_AUTO_SCAN";

        /**
         * register in message
         */
        public static final String MESSAGE_SUPPORT_DYNAMIC_TOPIC     = "message.MESSAGE_SUPPORT_DYNAMIC_TOPIC";
        public static final String MESSAGE_DST_DEVICE_IDS            = "message.MESSAGE_DST_DEVICE_IDS";
        public static final String MESSAGE_LINK_DATA                 = "message.MESSAGE_LINK_DATA";

        /**
         * register in network
         */
        public static final String NETWORK_SET_NETWORKING_TYPE_WITH_TOKEN = "network.SET_NETWORKING_TYPE_WITH_TOKEN";
        public static final String NETWORK_DEVICE_FILTER = "network.DEVICE_FILTER";

        public static final String NETWORK_DEVICE_ASYNCRESULT = "network.DEVICE_ASYNCRESULT";
        public static final String NETWORK_SERVICE_OPTION = "network.SERVICE_OPTION";

        public static final String NETWORKING_UNTRUSTED = "network.UNTRUSTED";

        public static final String NETWORK_SUPPORT_REMOTE = "network.SUPPORT_REMOTE";

        /**
         * register in miwear
         */
        public static final String MIWEAR = "miwear";
        /**
         * Because lookup is exact, a set holding miwear does not report miwear.MIWEAR_CORE;
         * initRuntimeFeature adds both entries.
         */
        public static final String MIWEAR_CORE = "miwear.MIWEAR_CORE";
    }

    /**
     * Serialises a set into the form parse reads: for {"a","b"} the result is
     * {"features":["a","b"]}, with array order following the set's iteration order.
     */
    public static String build(Set<String> features) {
        JSONObject json = new JSONObject();
        try {
            // In org.json, putting a null value removes the key, so the output has no version
            // entry and getVersion on it returns null.
            json.put(TAG_VERSION, null);
            json.put(TAG_FEATURES, new JSONArray(features));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Returns the live static set, not a copy, so a caller's additions or removals change what
     * hasRuntimeFeature reports.
     */
    public static Set<String> getRuntimeFeatures() {
        return sRuntimeFeature;
    }

    /**
     * Builds the set once under the class lock and returns the same HashSet on every call. Unlike
     * initRuntimeFeature, it adds CHANNEL_SUPPORT_REMOTE_CONNECTION whatever the region, and it
     * includes RECEIVE_WITH_PAYLOAD_INFO and SDK_SUPPORT_USER_SECURITY_KEY, which
     * initRuntimeFeature does not add.
     */
    public static Set<String> getSdkFeatures() {
        synchronized (VersionFeatureHelper.class) {
            if (sSdkFeatures == null) {
                sSdkFeatures = new HashSet<>();
                sSdkFeatures.add(FeatureType.DEVICE_DEVICE_INFO_V2);
                sSdkFeatures.add(FeatureType.CONFIRM_WITH_USER_DATA);
                sSdkFeatures.add(FeatureType.NOTIFY_SERVER_CONNECTED);
                sSdkFeatures.add(FeatureType.NOTIFY_QOS_STATUS_CHANGED);

                sSdkFeatures.add(FeatureType.MESSAGE_DST_DEVICE_IDS);
                sSdkFeatures.add(FeatureType.MESSAGE_LINK_DATA);

                sSdkFeatures.add(FeatureType.MIWEAR);
                sSdkFeatures.add(FeatureType.RECEIVE_WITH_PAYLOAD_INFO);
                sSdkFeatures.add(FeatureType.CHANNEL_SUPPORT_SHARE_MEMORY);
                sSdkFeatures.add(FeatureType.CHANNEL_SUPPORT_QOS_DECISION);
                sSdkFeatures.add(FeatureType.CHANNEL_SUPPORT_REMOTE_CONNECTION);
                sSdkFeatures.add(FeatureType.SDK_SUPPORT_USER_SECURITY_KEY);
                sSdkFeatures.add(FeatureType.CHANNEL_SUPPORT_WIFI_AWARE_CONNECT);
            }
        }
        return sSdkFeatures;
    }

    /**
     * Returns null for null, empty or unparsable input, or when the version key is missing,
     * because parse leaves the field unset in those cases.
     */
    public static String getVersion(String versionFeatureJson) {
        VersionFeature feature = parse(versionFeatureJson);
        return  feature.version;
    }

    /**
     * Returns false both when the name is absent and when there is no features array; if features
     * exists but is not an array, parse leaves an empty set and the result is also false.
     */
    public static boolean hasFeature(String versionFeatureJson, String name) {
        VersionFeature feature = parse(versionFeatureJson);
        if (feature.features == null) {
            return false;
        }

        return feature.features.contains(name);
    }

    public static Status hasRuntimeFeature(String name) {
        // Emptiness is the only initialisation check: onNfcSupportChange(true) before
        // initRuntimeFeature makes the set non-empty, so later lookups of other names return
        // NOT_OK instead of NOT_INIT.
        if (sRuntimeFeature.isEmpty()) {
            return Status.NOT_INIT;
        }

        return sRuntimeFeature.contains(name)? Status.OK : Status.NOT_OK;
    }

    public static void onNfcSupportChange(boolean isSupport) {
        if (isSupport) {
            sRuntimeFeature.add(FeatureType.NETBUS_NFC);
        } else {
            sRuntimeFeature.remove(FeatureType.NETBUS_NFC);
        }
    }

    /**
     * Only adds entries: repeated calls create no duplicates, and a later call with false or
     * another region never removes NFC or the two remote entries.
     */
    public static void initRuntimeFeature(boolean isSupportNfc, String region) {
        sRuntimeFeature.add(FeatureType.DEVICE_GET_LINK_ADDRESS_LIST);
        sRuntimeFeature.add(FeatureType.DEVICE_DEVICE_INFO_V2);
        sRuntimeFeature.add(FeatureType.DEVICE_DEVICE_POSITION_INFO);

        sRuntimeFeature.add(FeatureType.GLOBAL_PERMISSION_MISHARE);

        sRuntimeFeature.add(FeatureType.CONFIRM_WITH_USER_DATA);
        sRuntimeFeature.add(FeatureType.NOTIFY_QOS_STATUS_CHANGED);
        sRuntimeFeature.add(FeatureType.NOTIFY_SERVER_CONNECTED);
        sRuntimeFeature.add(FeatureType.SDK_SUPPORT_NEGOTIATION);

        sRuntimeFeature.add(FeatureType.SUPPORT_SDK_REPORT);

        sRuntimeFeature.add(FeatureType.SUPPORT_DISC_ADV_OPTION_V2);
        sRuntimeFeature.add(FeatureType.MESSAGE_SUPPORT_DYNAMIC_TOPIC);
        sRuntimeFeature.add(FeatureType.MESSAGE_DST_DEVICE_IDS);
        sRuntimeFeature.add(FeatureType.MESSAGE_LINK_DATA);

        sRuntimeFeature.add(FeatureType.NETWORK_SET_NETWORKING_TYPE_WITH_TOKEN);
        sRuntimeFeature.add(FeatureType.NETWORK_DEVICE_FILTER);
        sRuntimeFeature.add(FeatureType.NETWORK_DEVICE_ASYNCRESULT);
        sRuntimeFeature.add(FeatureType.NETWORK_SERVICE_OPTION);
        sRuntimeFeature.add(FeatureType.MIWEAR);
        sRuntimeFeature.add(FeatureType.MIWEAR_CORE);
        sRuntimeFeature.add(FeatureType.CHANNEL_SET_CHANNEL_OPTIONS);
        sRuntimeFeature.add(FeatureType.CHANNEL_SUPPORT_SHARE_MEMORY);
        sRuntimeFeature.add(FeatureType.CHANNEL_SUPPORT_SERVER_OPTIONS);
        sRuntimeFeature.add(FeatureType.CHANNEL_SUPPORT_WIFI_AWARE_CONNECT);
        sRuntimeFeature.add(FeatureType.NETBUS_BLE_APPLE_BLE);

        sRuntimeFeature.add(FeatureType.EVENT);
        sRuntimeFeature.add(FeatureType.SUPPORT_DISC_AUTO_SCAN);

        if (isSupportNfc) {
            sRuntimeFeature.add(FeatureType.NETBUS_NFC);
        }

        sRuntimeFeature.add(FeatureType.NETWORKING_UNTRUSTED);

        sRuntimeFeature.add(FeatureType.CHANNEL_SUPPORT_QOS_DECISION);

        // TextUtils.equals is null-safe and case-sensitive, so only exactly "cn" adds the remote
        // entries; "CN" or null does not.
        if (TextUtils.equals(region, "cn")) {
            sRuntimeFeature.add(FeatureType.NETWORK_SUPPORT_REMOTE);
            sRuntimeFeature.add(FeatureType.CHANNEL_SUPPORT_REMOTE_CONNECTION);
        }
    }

    private static VersionFeature parse(String versionFeatureJson) {
        VersionFeature feature = new VersionFeature();
        if (versionFeatureJson == null || versionFeatureJson.isEmpty()) {
            return feature;
        }

        try {
            JSONObject json = new JSONObject(versionFeatureJson);
            if (json.has(TAG_VERSION)) {
                feature.version = json.getString(TAG_VERSION);
            }

            // The set is assigned before getJSONArray runs, so a features value that is not an
            // array leaves an empty set rather than null, and a failure partway through keeps the
            // elements already read.
            if (json.has(TAG_FEATURES)) {
                feature.features = new ArraySet<>();
                JSONArray array = json.getJSONArray(TAG_FEATURES);
                for (int i = 0; i < array.length(); i++) {
                    feature.features.add(array.getString(i));
                }
            }
        } catch (JSONException e) {
            // A malformed string shows up only as a stack trace; the caller still receives
            // whatever fields were filled before the failure.
            e.printStackTrace();
        }

        return feature;
    }

    /**
     * The private constructor means instances come only from parse, and getVersion and hasFeature
     * read the package-private fields directly.
     */
    public static class VersionFeature {
        String version;
        Set<String> features;

        private VersionFeature() {}
    }
}
