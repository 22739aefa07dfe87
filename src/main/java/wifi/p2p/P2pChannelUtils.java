package wifi.p2p;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.text.TextUtils;

import com.miui.mishare.connectivity.NetworkUtils;

import app.util2.MiShareLogger;

import miuix.core.util.SystemProperties;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Channel and frequency helpers for Wi-Fi P2P groups: converting between channel numbers and MHz,
 * choosing the channel of a new group, remembering the last group that came up, and finding the
 * address of the network interface a socket should bind to.
 */
public final class P2pChannelUtils {
    private static final String TAG = "P2pChannelUtils";
    /**
     * Debug setting: when set, sockets bind to this address instead of the station interface's.
     */
    public static final String ADDRESS_PROPERTY = "debug.mishare.p2p_address";

    /**
     * Channel of the last group created here; 0 after a failure or before any group.
     */
    private static volatile int lastChannel;
    /**
     * Frequency (MHz) of the last group created here; 0 when unknown.
     */
    private static volatile int lastFrequency;
    /**
     * The peer's station frequency as read over BLE; 0 or below when unknown.
     */
    private static volatile int remoteFrequency;

    private P2pChannelUtils() {
    }

    /**
     * Frequency in MHz of a channel number. 0 stays 0 (no fixed frequency), so callers can pass
     * "no channel" straight through to the config builder.
     */
    public static int frequencyOf(int channel) {
        if (channel <= 0) {
            return 0;
        }
        return channelToFrequency(channel);
    }

    /**
     * 2.4 GHz channels 1-13 are 2412-2472 MHz and 14 is 2484 MHz; 5 GHz channel n is 5000 + 5n
     * MHz. Anything else gives 0.
     */
    public static int channelToFrequency(int channel) {
        if (channel >= 1 && channel <= 13) {
            return 2407 + channel * 5;
        }
        if (channel == 14) {
            return 2484;
        }
        if (channel >= 32 && channel <= 177) {
            return 5000 + channel * 5;
        }
        return 0;
    }

    /**
     * Inverse of channelToFrequency; 0 for frequencies outside the 2.4 and 5 GHz bands.
     */
    static int frequencyToChannel(int frequency) {
        if (frequency == 2484) {
            return 14;
        }
        if (frequency >= 2412 && frequency <= 2472) {
            return (frequency - 2407) / 5;
        }
        if (frequency >= 5160 && frequency <= 5885) {
            return (frequency - 5000) / 5;
        }
        return 0;
    }

    /**
     * Remembers the channel a group came up on. 0 forgets it, together with its frequency.
     */
    public static void recordChannel(int channel) {
        lastChannel = Math.max(channel, 0);
        if (channel <= 0) {
            lastFrequency = 0;
        }
        MiShareLogger.debug(TAG, "record channel " + lastChannel);
    }

    /**
     * Remembers the frequency a group came up on.
     */
    public static void saveFrequency(int frequency) {
        lastFrequency = Math.max(frequency, 0);
    }

    /**
     * The peer's current station frequency, so a group can share its channel.
     */
    public static void setRemoteFrequency(int frequency) {
        remoteFrequency = frequency;
    }

    /**
     * Picks the channel of a new group. In order: the peer's station channel, this device's own
     * station channel (both keep the radios on one channel), the channel of the last group that
     * came up, and last the country's next 5 GHz channel when fallback is set, or channel 1.
     * Channels the country does not allow are skipped.
     */
    public static int pickChannel(Context context, boolean fallback) {
        int channel = frequencyToChannel(remoteFrequency);
        if (isUsable(context, channel)) {
            MiShareLogger.debug(TAG, "pick remote channel " + channel);
            return channel;
        }
        channel = frequencyToChannel(getStationFrequency(context));
        if (isUsable(context, channel)) {
            MiShareLogger.debug(TAG, "pick station channel " + channel);
            return channel;
        }
        channel = lastChannel > 0 ? lastChannel : frequencyToChannel(lastFrequency);
        if (isUsable(context, channel)) {
            MiShareLogger.debug(TAG, "pick last channel " + channel);
            return channel;
        }
        if (fallback) {
            channel = NetworkUtils.nextAvailableChannel(context);
            if (channel > 0) {
                MiShareLogger.debug(TAG, "pick country channel " + channel);
                return channel;
            }
        }
        return 1;
    }

    private static boolean isUsable(Context context, int channel) {
        if (channel <= 0) {
            return false;
        }
        // 2.4 GHz channels are allowed everywhere; 5 GHz ones only where the country table has them.
        return channel <= 14 || NetworkUtils.isChannelAvailable(context, channel);
    }

    private static int getStationFrequency(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return 0;
            }
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info == null || info.getNetworkId() == -1) {
                return 0;
            }
            return info.getFrequency();
        } catch (Exception e) {
            MiShareLogger.warn(TAG, "read station frequency failed: " + e);
            return 0;
        }
    }

    /**
     * Hands the group name, passphrase and frequency to the platform before a group is formed, on
     * builds whose WifiP2pManager offers setP2pConfig(String, String, int). Returns false where the
     * platform has no such call or refuses it; callers then fall back to setWifiP2pChannels.
     */
    public static boolean setP2pConfig(Context context, String ssid, String psk, int frequency) {
        WifiP2pManager manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            Method method = WifiP2pManager.class.getMethod("setP2pConfig", String.class, String.class, int.class);
            Object result = method.invoke(manager, ssid, psk, frequency);
            return !(result instanceof Boolean) || (Boolean) result;
        } catch (NoSuchMethodException e) {
            MiShareLogger.debug(TAG, "setP2pConfig not supported");
            return false;
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "setP2pConfig failed", e);
            return false;
        }
    }

    /**
     * Asks the framework to use the given channel as the operating channel (listen channel left to
     * the framework). Returns whether the request was sent; it fails without a channel.
     */
    public static boolean setWifiP2pChannels(WifiP2pManager manager, WifiP2pManager.Channel channel, int operatingChannel) {
        if (manager == null || channel == null) {
            return false;
        }
        try {
            manager.setWifiP2pChannels(channel, 0, operatingChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    MiShareLogger.debug(TAG, "setWifiP2pChannels onSuccess " + operatingChannel);
                }

                @Override
                public void onFailure(int reason) {
                    MiShareLogger.error(TAG, "setWifiP2pChannels onFailure reason=" + reason);
                }
            });
            return true;
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "setWifiP2pChannels failed", e);
            return false;
        }
    }

    /**
     * IPv4 address of the station interface, for sockets to bind to: wlan0 when it is up with an
     * IPv4 address, otherwise the first such interface that is not loopback or P2P. Null when none
     * is up. The debug setting debug.mishare.p2p_address, when set, is used instead.
     */
    public static String getDefaultNetworkInterface() {
        String fallback = SystemProperties.get(ADDRESS_PROPERTY, null);
        if (fallback != null) {
            return fallback;
        }
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return null;
            }
            for (NetworkInterface ni : Collections.list(interfaces)) {
                if (!ni.isUp() || ni.isLoopback() || findIpv4(ni) == null) {
                    continue;
                }
                String name = ni.getName();
                if ("wlan0".equals(name)) {
                    return findIpv4(ni).getHostAddress();
                }
                if (fallback == null && !name.startsWith("p2p")) {
                    fallback = findIpv4(ni).getHostAddress();
                }
            }
        } catch (SocketException e) {
            MiShareLogger.errorWithThrowable(TAG, "list interfaces failed", e);
        }
        return fallback;
    }

    /**
     * IPv4 address of the interface of a P2P group, for sockets to bind to: the group's own when
     * it names one, otherwise the interface whose IPv4 address shares the group owner's /24
     * network.
     */
    public static String getGroupNetworkInterface(WifiP2pGroup group, WifiP2pInfo info) {
        try {
            if (group != null && !TextUtils.isEmpty(group.getInterface())) {
                NetworkInterface ni = NetworkInterface.getByName(group.getInterface());
                InetAddress address = ni == null ? null : findIpv4(ni);
                return address == null ? null : address.getHostAddress();
            }
            if (info == null || info.groupOwnerAddress == null) {
                return null;
            }
            byte[] owner = info.groupOwnerAddress.getAddress();
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return null;
            }
            for (NetworkInterface ni : Collections.list(interfaces)) {
                InetAddress address = findIpv4(ni);
                if (address == null) {
                    continue;
                }
                byte[] local = address.getAddress();
                if (owner.length == 4 && local[0] == owner[0] && local[1] == owner[1] && local[2] == owner[2]) {
                    return address.getHostAddress();
                }
            }
        } catch (SocketException e) {
            MiShareLogger.errorWithThrowable(TAG, "list interfaces failed", e);
        }
        return null;
    }

    private static InetAddress findIpv4(NetworkInterface ni) {
        for (InetAddress address : Collections.list(ni.getInetAddresses())) {
            if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                return address;
            }
        }
        return null;
    }
}
