package dalnoto;

import android.content.Context;

import app.util2.MiShareLogger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

import miuix.core.util.SystemProperties;

/**
 * Where the PC transfer's HTTP server listens: the local interface and its IPv4 address. Either
 * the soft AP this device hosts, or, for links that already share a network (synergy links, 2.0
 * tasks that join the peer's P2P group), the interface of that network. The last config made is
 * kept, because the BLE packets announce the last two octets of the server address.
 */
public class HotspotConfig {
    private static final String TAG = "HotspotConfig";
    /**
     * Address the platform gives its own soft AP when no interface reports one yet.
     */
    private static final String DEFAULT_AP_ADDRESS = "192.168.43.1";
    /**
     * Setting: when set, the server listens on this address (e.g. "127.0.0.1") instead of the
     * interface found below.
     */
    public static final String SERVER_ADDRESS_PROPERTY = "debug.mishare.phone_server";

    private static volatile HotspotConfig lastConfig;

    private final boolean sharedNetwork;
    private final String interfaceName;
    private final String hostAddress;

    private HotspotConfig(boolean sharedNetwork, String interfaceName, String hostAddress) {
        this.sharedNetwork = sharedNetwork;
        this.interfaceName = interfaceName;
        this.hostAddress = hostAddress;
    }

    /**
     * Finds the server's interface and remembers the result as the last config. With
     * sharedNetwork the P2P group interface is preferred, then Wi-Fi; otherwise the soft AP
     * interface is preferred, then P2P.
     */
    public static HotspotConfig create(Context context, boolean sharedNetwork) {
        String[] prefixes = sharedNetwork
                ? new String[]{"p2p", "wlan0", "wlan"}
                : new String[]{"ap", "swlan", "softap", "wlan1", "p2p"};
        String name = null;
        String address = null;
        for (String prefix : prefixes) {
            InetAddress found = null;
            NetworkInterface match = null;
            for (NetworkInterface ni : listUp()) {
                if (ni.getName().startsWith(prefix)) {
                    found = findIpv4(ni);
                    if (found != null) {
                        match = ni;
                        break;
                    }
                }
            }
            if (found != null) {
                name = match.getName();
                address = found.getHostAddress();
                break;
            }
        }
        address = SystemProperties.get(SERVER_ADDRESS_PROPERTY, address);
        if (address == null) {
            address = DEFAULT_AP_ADDRESS;
            MiShareLogger.warn(TAG, "no server interface up, using " + address);
        }
        HotspotConfig config = new HotspotConfig(sharedNetwork, name, address);
        lastConfig = config;
        MiShareLogger.debug(TAG, "create " + config);
        return config;
    }

    /**
     * The third and fourth octets of the last config's server address (e.g. {43, 1} for
     * 192.168.43.1); the default soft AP address when no config was made yet.
     */
    public static int[] getLastOctets() {
        HotspotConfig config = lastConfig;
        String address = config != null ? config.hostAddress : DEFAULT_AP_ADDRESS;
        String[] parts = address.split("\\.");
        int[] octets = new int[2];
        if (parts.length == 4) {
            try {
                octets[0] = Integer.parseInt(parts[2]);
                octets[1] = Integer.parseInt(parts[3]);
            } catch (NumberFormatException e) {
                MiShareLogger.warn(TAG, "bad address " + address);
            }
        }
        return octets;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    private static java.util.List<NetworkInterface> listUp() {
        java.util.List<NetworkInterface> result = new java.util.ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return result;
            }
            for (NetworkInterface ni : Collections.list(interfaces)) {
                if (ni.isUp() && !ni.isLoopback()) {
                    result.add(ni);
                }
            }
        } catch (SocketException e) {
            MiShareLogger.errorWithThrowable(TAG, "list interfaces failed", e);
        }
        return result;
    }

    private static InetAddress findIpv4(NetworkInterface ni) {
        for (InetAddress address : Collections.list(ni.getInetAddresses())) {
            if (address instanceof Inet4Address) {
                return address;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "HotspotConfig{shared=" + sharedNetwork + ", interface=" + interfaceName + ", address=" + hostAddress + "}";
    }
}
