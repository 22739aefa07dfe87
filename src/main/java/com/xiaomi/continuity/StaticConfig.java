/*
 * Holds the string constants that name Continuity intent actions, permissions and intent extra
 * keys, plus three char-array word constants. Nothing here is computed or holds state. Each value
 * matters only as an exact string that the sending and the receiving side must both use, so the
 * literal text, not the Java field name, decides whether an action or extra matches.
 */
package com.xiaomi.continuity;

/**
 * Defines intent actions, permissions, extras used interacting with Continuity framework.
 */
public class StaticConfig {

    /**
     * The two topic actions share the TOPIC_ONSUBSCRIBE text and differ only by the _LINK_DATA
     * suffix, so an intent filter that matches the whole action string keeps them apart.
     */
    public static final String  ACTION_STATIC_TOPIC_CONFIG =
            "com.xiaomi.continuity.action.TOPIC_ONSUBSCRIBE";

    public static final String  ACTION_STATIC_TOPIC_LINK_CONFIG =
            "com.xiaomi.continuity.action.TOPIC_ONSUBSCRIBE_LINK_DATA";

    public static final String  ACTION_DEVICE_CHANGED =
            "com.xiaomi.continuity.action.DEVICE_CHANGED";

    public static final String  ACTION_REQUEST_CONNECTION =
            "com.xiaomi.continuity.action.REQUEST_CONNECTION";

    public static final String ACTION_KEEP_ALIVE = "com.xiaomi.continuty.action.KEEP_ALIVE";

    public static final String ACTION_STATIC_CONFIG = "com.xiaomi.continuity.action.STATIC_CONFIG_ACTION";

        /**
         * An intent carries a single action, so a receiver that wants online, offline and changed
         * events must register each of these three strings separately.
         */
        public static final String  ACTION_SERVICE_ONLINE =
            "com.xiaomi.continuity.action.SERVICE_ONLINE";

    public static final String  ACTION_SERVICE_OFFLINE =
            "com.xiaomi.continuity.action.SERVICE_OFFLINE";

    public static final String  ACTION_SERVICE_CHANGED =
            "com.xiaomi.continuity.action.SERVICE_CHANGED";

    public static final String  ACTION_NETBUS_DISC_RECEIVE_DATA =
          "com.xiaomi.continuity.action.NETBUS_DISC_RECEIVE_DATA";

    public static final String  ACTION_NETBUS_DISC_DEVICE_FOUND =
            "com.xiaomi.continuity.action.NETBUS_DISC_DEVICE_FOUND";

    public static final String  ACTION_NETBUS_DISC_DEVICE_LOST =
            "com.xiaomi.continuity.action.NETBUS_DISC_DEVICE_LOST";

    public static final String  ACTION_NETBUS_DISC_DEVICE_CHANGED =
            "com.xiaomi.continuity.action.NETBUS_DISC_DEVICE_CHANGED";


    /**
     * These are permission names, not actions; when one is declared as the android:permission of a
     * service, only callers holding that permission can bind to it.
     */
    public static final String PERMISSION_BIND_CONTINUITY_SERVICE_INTERNAL = "com.xiaomi.permission.BIND_CONTINUITY_SERVICE_INTERNAL";
    public static final String PERMISSION_BIND_CONTINUITY_SERVICE = "com.xiaomi.permission.BIND_CONTINUITY_SERVICE";
    public static final String PERMISSION_BIND_CONTINUITY_LISTENER_SERVICE = "com.xiaomi.permission.BIND_CONTINUITY_LISTENER_SERVICE";

    /**
     * These word constants are char arrays rather than Strings, so callers need new String(...) or
     * String.valueOf(...) to get text; final fixes only the array reference, so writing into an
     * element changes it for every reader.
     */
    public static final char[] sBindFunction  = {'b','i','n','d','S','e','r','v','i','c','e'};
    public static final char[] sAscii         = {'A','s','c','i','i'};
    public static final char[] sUsers         = {'U','s','e','r','s'};


    /**
     * An extra is found only when the reader asks for the exact literal the writer used, so
     * changing any of these keys separates the two sides.
     */
    public static final String EXTRA_NETBUS_DISC_SERVICE_ID =
            "com.xiaomi.continuity.NETBUS_DISC_SERVICE_ID";

    public static final String EXTRA_NETBUS_DISC_DEVICE_ID =
            "com.xiaomi.continuity.NETBUS_DISC_DEVICE_ID";

    public static final String EXTRA_NETBUS_DISC_DEVICE_INFO =
            "com.xiaomi.continuity.NETBUS_DISC_DEVICE_INFO";

    public static final String EXTRA_NETBUS_DISC_CHANGE_MASK =
            "com.xiaomi.continuity.NETBUS_DISC_CHANGE_MASK";

    public static final String EXTRA_NETBUS_DISC_DISCOVERY_DATA =
            "com.xiaomi.continuity.NETBUS_DISC_DISCOVERY_DATA";
    /**
     * <p> Extra for the full msg data.
     */
    public static final String EXTRA_TOPIC_MESSAGE_DATA =
            "com.xiaomi.continuty.EXTRA_TOPIC_MESSAGE_DATA";

    /**
     * The literal ends in EXTRA_TOPIC_MSG_MEMORY rather than repeating the field name's wording;
     * lookups go by this literal.
     */
    public static final String EXTRA_TOPIC_MESSAGE_SHARED_MEMORY =
            "com.xiaomi.continuty.EXTRA_TOPIC_MSG_MEMORY";

    /**
     * <p> Extra for message type.
     */
    public static final String EXTRA_TOPIC_MESSAGE_TYPE =
            "com.xiaomi.continuty.EXTRA_TOPIC_MSG_TYPE";

    /**
     * <p> Extra for message base data.
     */
    public static final String EXTRA_TOPIC_MSG_BASE_DATA =
            "com.xiaomi.continuty.EXTRA_TOPIC_MESSAGE_BASE_DATA";

    /**
     * <p> Extra for message extend data.
     */
    public static final String EXTRA_TOPIC_MSG_EXTEND_DATA =
            "com.xiaomi.continuty.EXTRA_TOPIC_MESSAGE_EXTEND_DATA";

    /**
     * <p> Extra for device id.
     */
    public static final String EXTRA_TOPIC_DEVICE_ID =
            "com.xiaomi.continuity.EXTRA_DEVICE_ID";

    /**
     * <p> Extra for the Topic name.
     */
    public static final String EXTRA_TOPIC_TOPIC_NAME =
            "com.xiaomi.continuity.EXTRA_TOPIC_TOPIC_NAME";

    /**
     * <p> Extra for reason code.
     */
    public static final String EXTRA_REASON =
            "com.xiaomi.continuity.EXTRA_REASON";

    /**
     * <p> Extra for device object.
     */
    public static final String EXTRA_NETWORKING_DEVICE =
            "com.xiaomi.continuity.EXTRA_DEVICE_INFO";

    /**
     * <p> Extra for service object.
     */
    public static final String EXTRA_NETWORKING_SERVICE =
            "com.xiaomi.continuity.EXTRA_SERVICE_INFO";

    /**
     * <p> Extra for service name.
     */
    public static final String EXTRA_SERVICE_NAME =
            "com.xiaomi.continuity.EXTRA_SERVICE_NAME";

}
