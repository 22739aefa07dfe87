/*
 * Carries an app's channel requirements (a scenario string, latency and bandwidth targets, link
 * capability flags and a link choice) into and out of the optional-values Bundle of client and
 * server channel options. attachTo copies the fields into fixed bundle keys and is skipped when
 * the scenario is null or empty. from rebuilds a profile from the same keys, using zero or DEFAULT
 * for anything absent. Link capability flags are written only when positive and are never read
 * back.
 */
package com.xiaomi.continuity.channel;

import android.os.Bundle;

import com.xiaomi.continuity.netbus.utils.Log;

/**
 * Business profile
 */

public class BusinessProfile {

    private static final String TAG = "BusinessProfile";

    /**
     * the scenario describe a APP business type
     */
    private String scenario;

    /**
     * the configured max value of packet latency
     */
    private int latencyMax = 0;

    /**
     * the suggested value of packet latency, but not guaranteed
     */
    private int latencySuggest = 0;

    /**
     * the configured mini value of packet bandwidth
     */
    private int bandwidthMin = 0;

    /**
     * the suggested value of packet bandwidth, but not guaranteed
     */
    private int bandwidthSuggest = 0;

    /**
     * link capability flags, only attached when greater than zero
     */
    private int linkCapability = 0;

    /**
     * which kind of connection to established, default, P2P prefer, P2P only, WLAN prefer, WLAN only
     */
    private LinkChoice linkChoice = LinkChoice.DEFAULT;

    /**
     * Each constant's integer is the value stored under the connection-type key, so writer and
     * reader depend on these numbers staying the same.
     */
    public enum LinkChoice {
        DEFAULT(0),
        P2P_PREFER(1),
        P2P_ONLY(2),
        WLAN_PREFER(3),
        WLAN_ONLY(4);
        private final int mValue;

        LinkChoice(int value) {
            mValue = value;
        }

        /**
         * Finds the matching constant by linear search; any unmatched value, for example 7 or -1,
         * falls back to DEFAULT instead of failing.
         */
        public static LinkChoice from(int value) {
            for (LinkChoice type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return DEFAULT;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Create a business profile from a scenario
     *
     * @param scenario the scenario describe of a business
     */
    public BusinessProfile(String scenario) {
        this.scenario = scenario;
    }

    /**
     * The suggested latency and bandwidth are read from the keys ending in NORMAL, matching what
     * attachTo writes. Link capability flags are not read, so a profile rebuilt here always has
     * linkCapability 0.
     */
    private static BusinessProfile from(Bundle bundle) {
        String scenario = bundle.getString("CHANNEL_OPTIONAL_BIZ_PROF_SCENARIO", "");
        BusinessProfile businessProfile = new BusinessProfile(scenario);
        businessProfile.latencyMax = bundle.getInt("CHANNEL_OPTIONAL_BIZ_PROF_LATENCY_MAX", 0);
        businessProfile.latencySuggest = bundle.getInt("CHANNEL_OPTIONAL_BIZ_PROF_LATENCY_NORMAL", 0);
        businessProfile.bandwidthMin = bundle.getInt("CHANNEL_OPTIONAL_BIZ_PROF_BANDWIDTH_MIN", 0);
        businessProfile.bandwidthSuggest = bundle.getInt("CHANNEL_OPTIONAL_BIZ_PROF_BANDWIDTH_NORMAL", 0);
        int linkChoice = bundle.getInt("CHANNEL_OPTIONAL_BIZ_CONNECTION_TYPE",
                BusinessProfile.LinkChoice.DEFAULT.getValue());
        businessProfile.linkChoice = BusinessProfile.LinkChoice.from(linkChoice);
        return businessProfile;
    }

    /**
     * Overwrites any earlier values under these keys; the tag only labels the log line. With a
     * zero or negative link capability nothing is put for it, so flags already in the bundle stay
     * as they were.
     */
    public void attachTo(Bundle bundle, String tag) {
        Log.i(TAG, "attachTo scenario: " + scenario + ", linkChoice" + linkChoice + " @" + tag);
        bundle.putString("CHANNEL_OPTIONAL_BIZ_PROF_SCENARIO", scenario);
        bundle.putInt("CHANNEL_OPTIONAL_BIZ_PROF_LATENCY_MAX", latencyMax);
        bundle.putInt("CHANNEL_OPTIONAL_BIZ_PROF_LATENCY_NORMAL", latencySuggest);
        bundle.putInt("CHANNEL_OPTIONAL_BIZ_PROF_BANDWIDTH_MIN", bandwidthMin);
        bundle.putInt("CHANNEL_OPTIONAL_BIZ_PROF_BANDWIDTH_NORMAL", bandwidthSuggest);
        bundle.putInt("CHANNEL_OPTIONAL_BIZ_CONNECTION_TYPE", linkChoice.getValue());
        if (linkCapability > 0) {
            bundle.putInt("CHANNEL_OPTIONAL_LINK_CAPABILITY_FLAGS", linkCapability);
        }
    }

    public static BusinessProfile from(ClientChannelOptionsV2 options) {
        return from(options.getOptionalValues());
    }

    public void attachTo(ClientChannelOptionsV2 options) {
        // Without a scenario nothing is attached; the client side logs this as an error, while the
        // server-side variant below returns silently.
        if (scenario == null || scenario.isEmpty()) {
            Log.e(TAG, "attachTo option fail as no scenario");
            return;
        }

        attachTo(options.getOptionalValues(), "createChannel");
    }

    public static BusinessProfile from(ServerChannelOptionsV2 options) {
        return from(options.getOptionalValues());
    }

    public void attachTo(ServerChannelOptionsV2 options) {
        if (scenario == null || scenario.isEmpty()) {
            return;
        }

        attachTo(options.getOptionalValues(), "registerChannelListener");
    }

    /**
     * For prefix "open" and scenario "cast" the result is "open scenario=cast". A non-empty bundle
     * without the scenario key gives an empty scenario after the equals sign.
     */
    public static String getInfo(String prefix, Bundle bundle) {
        if (bundle.isEmpty()) {
            return "OptionalValues is empty";
        }
        String scenario = bundle.getString("CHANNEL_OPTIONAL_BIZ_PROF_SCENARIO", "");
        return new StringBuilder(64)
                .append(prefix)
                .append(" scenario=")
                .append(scenario)
                .toString();
    }

    /**
     * Returns the raw stored integer, so an out-of-range value passes through unchanged;
     * LinkChoice.from is needed to get the DEFAULT fallback.
     */
    public static int getLinkChoice(Bundle bundle) {
        return bundle.getInt("CHANNEL_OPTIONAL_BIZ_CONNECTION_TYPE",
                LinkChoice.DEFAULT.getValue());
    }

    public int getBandwidthMin() {
        return bandwidthMin;
    }

    public int getBandwidthSuggest() {
        return bandwidthSuggest;
    }

    public int getLatencyMax() {
        return latencyMax;
    }

    public int getLatencySuggest() {
        return latencySuggest;
    }

    public BusinessProfile setBandwidth(int suggest, int mini) {
        this.bandwidthSuggest = suggest;
        this.bandwidthMin = mini;
        return this;
    }

    /**
     * The suggested value comes first, then the maximum: setLatency(20, 50) stores latencySuggest
     * 20 and latencyMax 50.
     */
    public BusinessProfile setLatency(int suggest, int max) {
        this.latencySuggest = suggest;
        this.latencyMax = max;
        return this;
    }

    public void setLinkCapability(int linkCaps) {
        this.linkCapability = linkCaps;
    }

    public void setLinkChoice(LinkChoice choice) {
        this.linkChoice = choice;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(this.getClass().getSimpleName());
        sb.append("@");
        sb.append(Integer.toHexString(hashCode()));
        sb.append(" scenario:");
        sb.append(scenario);
        // Latency and bandwidth are shown only when the suggested latency is positive. After
        // setLatency(20, 50) alone the text ends with latency(20 50) bandwidth:0 0), while
        // bandwidth set without latency never appears.
        if (latencySuggest > 0) {
            sb.append(" latency(");
            sb.append(latencySuggest);
            sb.append(" ");
            sb.append(latencyMax);
            sb.append(") bandwidth:");
            sb.append(bandwidthSuggest);
            sb.append(" ");
            sb.append(bandwidthMin);
            sb.append(")");
        }
        return sb.toString();
    }
}
