/*
 * String keys for optional channel settings, each equal to its own constant name, covering
 * transport, trust, network card, P2P, connection, cellular, business profile and shared-memory
 * options.
 */
package com.xiaomi.continuity.constant;

/**
 * Each key must stay distinct from the others, and because every value repeats its name, renaming
 * a constant without changing its string makes the two differ.
 */
public class ChannelOptionalType {
    public static final String CHANNEL_OPTIONAL_TRANS_MODE = "CHANNEL_OPTIONAL_TRANS_MODE";
    public static final String CHANNEL_OPTIONAL_TRUST_MODE = "CHANNEL_OPTIONAL_TRUST_MODE";
    public static final String CHANNEL_OPTIONAL_NETWORK_CARD = "CHANNEL_OPTIONAL_NETWORK_CARD";
    /**
     * The five P2P keys cover role, lock status, beacon interval and the NOA support and mode
     * settings; P2pNoaType holds int codes for a NOA mode.
     */
    public static final String CHANNEL_OPTIONAL_P2P_ROLE = "CHANNEL_OPTIONAL_P2P_ROLE";
    public static final String CHANNEL_OPTIONAL_P2P_LOCK_STATUS = "CHANNEL_OPTIONAL_P2P_LOCK_STATUS";
    public static final String CHANNEL_OPTIONAL_P2P_BEACON_INTERVAL = "CHANNEL_OPTIONAL_P2P_BEACON_INTERVAL";
    public static final String CHANNEL_OPTIONAL_P2P_NOA_SUPPORT = "CHANNEL_OPTIONAL_P2P_NOA_SUPPORT";
    public static final String CHANNEL_OPTIONAL_P2P_NOA_MODE = "CHANNEL_OPTIONAL_P2P_NOA_MODE";
    public static final String CHANNEL_OPTIONAL_EXCLUSIVE_CONNECTION = "CHANNEL_OPTIONAL_EXCLUSIVE_CONNECTION";
    public static final String CHANNEL_OPTIONAL_CHANNEL_IGNORE_REPORT = "CHANNEL_OPTIONAL_CHANNEL_IGNORE_REPORT";
    public static final String CHANNEL_OPTIONAL_LINK_CAPABILITY_FLAGS = "CHANNEL_OPTIONAL_LINK_CAPABILITY_FLAGS";
    public static final String CHANNEL_OPTIONAL_USE_CELLULAR = "CHANNEL_OPTIONAL_USE_CELLULAR";
    public static final String CHANNEL_OPTIONAL_BIZ_CONNECTION_TYPE = "CHANNEL_OPTIONAL_BIZ_CONNECTION_TYPE";
    public static final String CHANNEL_OPTIONAL_BIZ_PROF_SCENARIO = "CHANNEL_OPTIONAL_BIZ_PROF_SCENARIO";
    /**
     * The profile keys come in pairs, latency NORMAL with MAX and bandwidth NORMAL with MIN; only
     * the key strings are fixed here, not the value types.
     */
    public static final String CHANNEL_OPTIONAL_BIZ_PROF_LATENCY_NORMAL = "CHANNEL_OPTIONAL_BIZ_PROF_LATENCY_NORMAL";
    public static final String CHANNEL_OPTIONAL_BIZ_PROF_LATENCY_MAX = "CHANNEL_OPTIONAL_BIZ_PROF_LATENCY_MAX";
    public static final String CHANNEL_OPTIONAL_BIZ_PROF_BANDWIDTH_NORMAL = "CHANNEL_OPTIONAL_BIZ_PROF_BANDWIDTH_NORMAL";
    public static final String CHANNEL_OPTIONAL_BIZ_PROF_BANDWIDTH_MIN = "CHANNEL_OPTIONAL_BIZ_PROF_BANDWIDTH_MIN";
    public static final String CHANNEL_OPTIONAL_PREFER_SHARED_MEMORY = "CHANNEL_OPTIONAL_PREFER_SHARED_MEMORY";

}
