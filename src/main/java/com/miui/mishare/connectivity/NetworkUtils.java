/*
 * Static helpers for the device's Wi-Fi hotspot and station link, many of which reach hidden
 * framework fields and methods through reflection and turn a failure into a logged fallback value.
 * Hotspot setup fills a WifiConfiguration with fillWifiConfiguration, then calls startWifiAp. That
 * stores the config and starts tethering through the connectivity service below API 30, or through
 * the tethering manager from API 30 on; stopWifiAp ends it. Channel checks share one lazily loaded
 * map from upper-case country code to channel array, read from a raw JSON resource, plus a static
 * cursor that nextAvailableChannel advances. The country comes from the SIM, with the build region
 * as fallback.
 */
package com.miui.mishare.connectivity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.util2.MiShareLogger;
import app.util2.ReflectUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    /**
     * Read once at class load; the band values below also fall back to fixed numbers when their
     * hidden fields are missing.
     */
    public static final int wpa2KeyMgmt = getWpa2KeyMgmt();
    public static final int band2Ghz = ap_band_2ghz();
    public static final int band5Ghz = ap_band_5ghz();

    /**
     * Shared cursor into the current country's channel array; -1 means nextAvailableChannel has
     * not picked a channel yet in this process.
     */
    private static int channelIndex = -1;
    /**
     * Null until loadAvailableChannels succeeds. Volatile so the unsynchronized fast-path read
     * sees a fully built map.
     */
    private static volatile Map countryChannels;
    private static final String[] restrictedCountries =
            new String[]{"BD", "BO", "BZ", "GY", "ID", "IR", "MO", "NG", "PK", "QA", "TW", "TZ",
                    "CN"};

    /**
     * Reads the hidden WPA2_PSK key-management index reflectively and falls back to the public
     * constant if the field cannot be read.
     */
    private static int getWpa2KeyMgmt() {
        try {
            Field wpa2Key =
                    android.net.wifi.WifiConfiguration.KeyMgmt.class.getDeclaredField("WPA2_PSK");
            return (int) wpa2Key.get(null);
        } catch (Exception e) {
        }
        return WifiConfiguration.KeyMgmt.WPA2_PSK;
    }

    /**
     * Returns 0 when the hidden AP_BAND_2GHZ field cannot be read.
     */
    private static int ap_band_2ghz() {
        try {
            return (int) WifiConfiguration.class.getDeclaredField("AP_BAND_2GHZ").get(null);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Returns 1 when the hidden AP_BAND_5GHZ field cannot be read, so the 2 GHz fallback of 0 and
     * this one stay distinct.
     */
    private static int ap_band_5ghz() {
        try {
            return (int) WifiConfiguration.class.getDeclaredField("AP_BAND_5GHZ").get(null);
        } catch (Exception e) {
        }
        return 1;
    }

    public static boolean stopWifiAp(Context context) {
        return stopTethering(context);
    }

    /**
     * Reaches the connectivity service's stopTethering(int) reflectively; true means only that the
     * call did not throw.
     */
    public static boolean stopTethering(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String methodName = "stopTethering";
        try {
            Method stopTethering = ConnectivityManager.class.getDeclaredMethod(methodName, int.class);
            // The constant passed has value 0, and it is the tethering type argument.
            stopTethering.invoke(manager, ConnectivityManager.TYPE_MOBILE);
            return true;
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "stop wifi ap failed", e);
            return false;
        }
    }

    /**
     * True only when the radio reports 5 GHz support and, if checkRegionSupported is set, the
     * current country appears in the channel map. A reflection failure or a failed map load gives
     * false.
     */
    public static boolean canUseDualBand(Context context, boolean checkRegionSupported) {
        WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean dualSupported;
        try {
            Method method;
            // Above Q the code asks is5GHzBandSupported; older releases are asked
            // isDualBandSupported.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                method = WifiManager.class.getDeclaredMethod("is5GHzBandSupported");
            } else {
                method = WifiManager.class.getDeclaredMethod("isDualBandSupported");
            }
            dualSupported = (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "", e);
            return false;
        }
        if (!dualSupported) {
            return false;
        }
        if (checkRegionSupported) {
            String country = getCountryCode(tm);
            Map channels = loadAvailableChannels(context);
            if (channels != null) {
                // A country key with any channel list counts as supported. For example, "DE" with
                // an entry passes, and a country missing from the JSON fails.
                return channels.containsKey(country);
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * The "off" value in system settings vetoes support; otherwise the framework boolean resource
     * decides, and a missing resource gives false.
     */
    private static boolean isSlaveWifiSupported(Context context) {
        String result = Settings.System.getString(context.getContentResolver(),
                "cloud_slave_wifi_support");
        if ("off".equals(result)) {
            return false;
        }
        try {
            Resources resources = context.getResources();
            int config_slave_wifi_support =
                    resources.getIdentifier("config_slave_wifi_support", "bool", "android.miui");
            return resources.getBoolean(config_slave_wifi_support);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Prepares a station config for joining a peer's hotspot. Both strings are wrapped in double
     * quotes, the form WifiConfiguration expects for plain-text SSIDs and passphrases.
     */
    public static boolean fillConnectApConfiguration(final WifiConfiguration config, String ssid,
                                                     String pwd, int channel) {
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + pwd + "\"";
        try {
            markEverConnected(config);
            setNoInternetAccessExpected(config, false);
            // A channel of 0 leaves the config's channel untouched.
            if (channel != 0) {
                setApChannel(config, channel);
            }
            return true;
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "fillConnectApConfiguration fail", e);
        }
        return true;
    }

    /**
     * Builds a WPA2-PSK hotspot config that allows CCMP and TKIP ciphers. Returns 0 on success or
     * -1 if any reflective step throws; fields set before the throw stay set on config.
     */
    public static int fillWifiConfiguration(WifiConfiguration config, String ssid, String password,
                                            boolean is5G, int channel) {
        try {
            // Unlike fillConnectApConfiguration, the hotspot config takes the SSID and password
            // unquoted.
            config.SSID = ssid;
            config.preSharedKey = password;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedKeyManagement.set(wpa2KeyMgmt);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            markEverConnected(config);
            // True here because the local hotspot is not expected to provide internet access.
            setNoInternetAccessExpected(config, true);
            setApBand(config, is5G);
            setApChannel(config, channel);
            return 0;
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "fill wifi configuration failed", e);
        }
        return -1;
    }

    /**
     * Loads the channel map under double-checked locking: the volatile read skips the lock once
     * loaded, and the recheck inside stops two threads parsing the resource twice. Keys are the
     * JSON country keys, and values are int arrays kept in file order.
     */
    private static Map loadAvailableChannels(Context context) {
        if (countryChannels != null) {
            return countryChannels;
        }
        synchronized (NetworkUtils.class) {
            if (countryChannels == null) {
                try {
                    Map channelMap = new TreeMap();
                    JSONObject objJson =
                            MiShareUtils.readStreamToJson(
                                    context.getResources().openRawResource(R.raw.available_list));
                    Iterator<String> it = objJson.keys();
                    while (it.hasNext()) {
                        String country = it.next();
                        JSONArray channelArr = objJson.getJSONArray(country);
                        final int len = channelArr.length();
                        int[] channels = new int[len];
                        for (int i = 0; i < len; i++) {
                            channels[i] = channelArr.getInt(i);
                        }
                        channelMap.put(country, channels);
                    }
                    // Published only after the whole map is built, so readers never see a partial
                    // map.
                    countryChannels = channelMap;
                } catch (Exception e) {
                    MiShareLogger.errorWithThrowable(TAG, "load avoid_list failed", e);
                    // Leaving the field null means the next caller retries the load instead of
                    // caching the failure.
                    countryChannels = null;
                }
            }
        }
        return countryChannels;
    }

    /**
     * Upper-casing with Locale.ROOT makes a SIM value such as "cn" match the "CN" key whatever the
     * device locale.
     */
    public static String getCountryCode(TelephonyManager tm) {
        String country = tm.getSimCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = miui.os.Build.getRegion();
        }
        return country.toUpperCase(Locale.ROOT);
    }

    /**
     * Returns null when the hidden getCurrentNetwork call fails.
     */
    public static Network getCurrentWifiNetwork(WifiManager wifiManager) {
        Network network = null;
        try {
            network =
                    (Network) WifiManager.class.getDeclaredMethod("getCurrentNetwork")
                            .invoke(wifiManager);
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "getCurrentWifiNetwork", e);
        }
        return network;
    }

    private static Object getSelectionStatus(WifiConfiguration config)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return WifiConfiguration.class.getDeclaredMethod("getNetworkSelectionStatus").invoke(config);
    }

    /**
     * Returns -1 when the map did not load or the country has no entry. Otherwise it returns 149
     * on the first call if listed, then walks the array cyclically. Arrays must be ascending for
     * the binary search.
     */
    public static int nextAvailableChannel(Context context) {
        String country = getCountryCode((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        Map countryChannels = loadAvailableChannels(context);
        if (countryChannels == null) {
            return -1;
        }
        int[] channels = (int[]) countryChannels.get(country);
        if (channels == null) {
            return -1;
        }
        // Prefer channel 149 on the first call when the country allows it
        if (channelIndex < 0) {
            // For example, with [36, 40, 149, 153] the search finds index 2, so the cursor becomes
            // 2 and 149 is returned.
            int normalIdx = Arrays.binarySearch(channels, 149);
            if (normalIdx >= 0) {
                channelIndex = normalIdx;
                return 149;
            }
        }
        // Continuing that example, later calls give 153 (index 3), then 36 (4 % 4 = 0), then 40.
        // Without 149, the first call moves the cursor from -1 to 0 and gives the first channel.
        channelIndex++;
        int avail;
        if (channelIndex < channels.length) {
            avail = channelIndex;
        } else {
            // The cursor keeps growing and the modulo wraps it. The cursor is shared across
            // countries, so after a country change it carries on from its old position.
            avail = channelIndex % channels.length;
        }
        return channels[avail];
    }

    /**
     * getMethod finds only public methods; a missing method or a failed invoke gives null.
     */
    public static WifiConfiguration getWifiApConfig(WifiManager wifiManager) {
        Method method = null;
        try {
            method = WifiManager.class.getMethod("getWifiApConfiguration");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        }
        if (method == null) {
            MiShareLogger.debug("NetworkUtils",
                    "method not found: getWifiApConfiguration");
            return null;
        }

        method.setAccessible(true);

        WifiConfiguration wifiApConfig = null;
        try {
            wifiApConfig = (WifiConfiguration) method.invoke(wifiManager);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return null;
        }

        return wifiApConfig;
    }

    /**
     * Falls back to WIFI_AP_STATE_FAILED when the hidden getWifiApState call throws, so callers
     * still get a valid state constant.
     */
    public static int getApState(Context context) {
        WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            return (int) WifiManager.class.getDeclaredMethod("getWifiApState")
                    .invoke(wifiManager);
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "get wifi ap state failed", e);
        }
        return WifiManager.WIFI_AP_STATE_FAILED;
    }

    public static boolean isChannelAvailable(Context context, int channel) {
        String country =
                getCountryCode((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        Map countryChannels = loadAvailableChannels(context);
        if (countryChannels == null) {
            return false;
        }
        int[] channels = (int[]) countryChannels.get(country);
        // A binary search, so this relies on the country's channel array being in ascending order.
        return channels != null && Arrays.binarySearch(channels, channel) >= 0;
    }

    /**
     * Probes by binding a ServerSocket on all interfaces and closing it; an IOException means the
     * port is taken. A port outside 0..65535 throws IllegalArgumentException, which is not caught
     * here.
     */
    public static boolean isPortAvailable(int port) {
        try {
            new ServerSocket(port).close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static boolean isSlaveWifiConfigured(Context context) {
        String ssid = Settings.System.getString(context.getContentResolver(), "slave_wifi_ssid");
        return !TextUtils.isEmpty(ssid);
    }

    /**
     * Checks the support flags first, then asks the singleton obtained from the hidden slave Wi-Fi
     * class through its getInstance(Context).
     */
    public static boolean isSlaveWifiEnabled(Context context) {
        if (!isSlaveWifiSupported(context)) {
            return false;
        }
        try {
            Class<?> clazz = Class.forName("android.net.wifi.SlaveWifiManager");
            Method getInstance = clazz.getDeclaredMethod("getInstance", Context.class);
            Object manager = getInstance.invoke(null, context);
            Method isEnabled = clazz.getDeclaredMethod("isSlaveWifiEnabled");
            return (boolean) isEnabled.invoke(manager);
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "isSlaveWifiEnabled", e);
        }
        return false;
    }

    /**
     * Treats 5 GHz and above as high band. For example, 2437 MHz gives false and 5180 MHz gives
     * true. No frequency (a value of 0 or less), a null context or a failure also give true.
     */
    public static boolean isHighBandConnected(Context context) {
        try {
            if (context != null) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int freq = wifiInfo.getFrequency();
                return freq <= 0 || freq > 4900;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * True while the station interface is associated with an access point (a network id is in
     * use). A null context or any failure counts as not connected.
     */
    public static boolean isWifiConnected(Context context) {
        try {
            if (context != null) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A disabled radio returns false before the connection info is read.
                if (wifiManager == null || !wifiManager.isWifiEnabled()) {
                    return false;
                }
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                return wifiInfo != null && wifiInfo.getNetworkId() != -1;
            }
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "isWifiConnected", e);
        }
        return false;
    }

    /**
     * Counts the enabling state as running too; a failed state lookup yields FAILED and so false.
     */
    public static boolean isWifiApRunning(Context context) {
        int wifiApState = getApState(context);
        return wifiApState == WifiManager.WIFI_AP_STATE_ENABLING
                || wifiApState == WifiManager.WIFI_AP_STATE_ENABLED;
    }

    /**
     * Draws random ports from MiShareUtils.randomInt(min, max) until isPortAvailable accepts one,
     * with no limit on retries.
     */
    public static int findFreePort(int min, int max) {
        int p = MiShareUtils.randomInt(min, max);
        while (!isPortAvailable(p)) {
            p = MiShareUtils.randomInt(min, max);
        }
        return p;
    }

    /**
     * Writes the hidden apBand field with the band values resolved at class load.
     */
    private static void setApBand(WifiConfiguration config, boolean is5G)
            throws IllegalAccessException, NoSuchFieldException {
        WifiConfiguration.class.getDeclaredField("apBand").set(config,
                is5G ? band5Ghz : band2Ghz);
    }

    /**
     * Marks the current Wi-Fi network as accepted even without internet validation, with accept
     * set to true and always set to false. It returns quietly when no current network can be found
     * or the call fails.
     */
    public static void acceptUnvalidatedNetwork(ConnectivityManager connectivityManager,
                                                WifiManager wifiManager) {
        try {
            Network wifiNet = getCurrentWifiNetwork(wifiManager);
            if (wifiNet == null) {
                return;
            }
            ConnectivityManager.class.getDeclaredMethod("setAcceptUnvalidated", Network.class,
                            boolean.class, boolean.class)
                    .invoke(connectivityManager, wifiNet, Boolean.TRUE, Boolean.FALSE);
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "setAcceptUnvalidated", e);
        }
    }

    /**
     * Sets hasEverConnected on the config's NetworkSelectionStatus object, which
     * getSelectionStatus fetches through a hidden getter.
     */
    private static void markEverConnected(WifiConfiguration config)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> clazz = Class.forName("android.net.wifi.WifiConfiguration$NetworkSelectionStatus");
        Method setHasEverConnected = clazz.getDeclaredMethod("setHasEverConnected", boolean.class);
        setHasEverConnected.invoke(getSelectionStatus(config), Boolean.TRUE);
    }

    private static void setNoInternetAccessExpected(WifiConfiguration config, boolean expected)
            throws IllegalAccessException, NoSuchFieldException {
        WifiConfiguration.class.getDeclaredField("noInternetAccessExpected").set(config,
                expected);
    }

    private static void setApChannel(WifiConfiguration config, int selectedChannel)
            throws IllegalAccessException, NoSuchFieldException {
        Field apChannel = WifiConfiguration.class.getDeclaredField("apChannel");
        // Needed because apChannel is a hidden field; setApBand and setNoInternetAccessExpected do
        // not make their fields accessible.
        apChannel.setAccessible(true);
        apChannel.setInt(config, selectedChannel);
    }

    /**
     * Calls setWifiApConfiguration reflectively and returns its boolean result, or false if the
     * method is missing or the call throws.
     */
    public static boolean setWifiApConfig(WifiManager wifiManager, WifiConfiguration wifiConfig) {
        Method method = null;
        try {
            method = WifiManager.class.getMethod("setWifiApConfiguration",
                    android.net.wifi.WifiConfiguration.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        }

        if (method == null) {
            MiShareLogger.debug("NetworkUtils",
                    "method not found: setWifiApConfiguration");
            return false;
        }

        method.setAccessible(true);

        try {
            return (boolean) method.invoke(wifiManager, wifiConfig);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Above Q the request goes through the tethering manager; older releases use the connectivity
     * service binder.
     */
    public static boolean startWifiAp(Context context, WifiConfiguration wifiConfig) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return startWifiApApi30(context, wifiConfig);
        }
        return startWifiApLegacy(context, wifiConfig);
    }

    /**
     * Stores the config, then calls startTethering on the connectivity service's hidden mService
     * binder. It returns true once the request is sent, not when the hotspot is up; the outcome is
     * only logged.
     */
    public static boolean startWifiApLegacy(Context context, WifiConfiguration wifiConfig) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            WifiManager.class.getDeclaredMethod("setWifiApConfiguration", WifiConfiguration.class)
                    .invoke(wifiManager, wifiConfig);
            // The mService field holds the binder proxy whose startTethering takes a
            // ResultReceiver, the showProvisioningUi flag and the calling package.
            Field mTetheringManagerList = ConnectivityManager.class.getDeclaredField("mService");
            mTetheringManagerList.setAccessible(true);
            Object mTetheringManager = mTetheringManagerList.get(manager);
            String methodName = "startTethering";
            Method startTethering = mTetheringManager.getClass().getDeclaredMethod(methodName, int.class,
                            ResultReceiver.class, boolean.class, String.class);
            // With a null Handler, the result is delivered on whatever thread sends it; it is only
            // logged.
            ResultReceiver resultReceiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    MiShareLogger.verbose(TAG,
                            "onReceiveResult resultCode=" + resultCode + ", resultData=" + resultData);
                }
            };
            startTethering.invoke(mTetheringManager, ConnectivityManager.TYPE_MOBILE, resultReceiver,
                    Boolean.TRUE, context.getPackageName());
            return true;
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "api26 start wifi ap failed", e);
        }
        return false;
    }

    /**
     * Stores the config, builds a TetheringRequest with the entitlement UI enabled, and starts
     * tethering with a proxy callback. True means the request was issued; the outcome is only
     * logged by TetheringCallbackHandler.
     */
    public static boolean startWifiApApi30(Context context, WifiConfiguration wifiConfig) {
        WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            WifiManager.class.getDeclaredMethod("setWifiApConfiguration", WifiConfiguration.class)
                    .invoke(wifiManager, wifiConfig);
            Object tetheringManager = context.getSystemService(Context.TETHERING_SERVICE);
            Class<?> requestClass = Class.forName("android.net.TetheringManager$TetheringRequest");
            Class<?> builderClass = Class.forName("android.net.TetheringManager$TetheringRequest$Builder");
            // The builder takes the tethering type; the constant passed has value 0, as in the
            // legacy path.
            Constructor constructor = builderClass.getConstructor(int.class);
            Object builder = constructor.newInstance(ConnectivityManager.TYPE_MOBILE);
            ReflectUtils.invokeMethod(builder,
                    "setShouldShowEntitlementUi", new Class[]{boolean.class}, Boolean.TRUE);
            Object request = ReflectUtils.invokeMethod(builder, "build", null, (Object[]) null);
            // Runs each callback inline on the thread that delivers it, so no extra thread or
            // looper is needed.
            Executor executor = new Executor() {
                @Override
                public void execute(Runnable command) {
                    command.run();
                }
            };

            Class<?> callbackClass = Class.forName("android.net.TetheringManager$StartTetheringCallback");
            // StartTetheringCallback is a hidden interface, so a dynamic proxy stands in for a
            // compiled implementation.
            InvocationHandler callbackHandler = new TetheringCallbackHandler();
            Object callback = Proxy.newProxyInstance(callbackClass.getClassLoader(),
                    new Class<?>[]{callbackClass}, callbackHandler);

            ReflectUtils.invokeMethod(tetheringManager, "startTethering",
                    new Class<?>[]{requestClass, Executor.class, callbackClass},
                    new Object[]{request, executor, callback});
            return true;
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "api30 start wifi ap failed", e);
        }
        return false;
    }

    /**
     * NEW_TASK is required because the context may not be an Activity, and starting an activity
     * from such a context needs that flag.
     */
    public static void openWifiSettings(Context context) {
        Intent intent = new Intent("android.settings.panel.action.WIFI");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Handles calls on the tethering callback proxy by logging the start and failure methods by
     * name.
     */
    private static class TetheringCallbackHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args){
            if ("onTetheringStarted".equals(method.getName())) {
                MiShareLogger.verbose(TAG, "onTetheringStarted");
            } else if ("onTetheringFailed".equals(method.getName())) {
                MiShareLogger.verbose(TAG, "onTetheringFailed");
            }
            // Callback methods are void, so null is a valid return for them.
            return null;
        }
    }

}
