package wifi.p2p;

import android.net.wifi.p2p.WifiP2pConfig;

/**
 * Entry point for building a group config by network name and passphrase. The framework builder
 * checks the name (DIRECT-xy...), the passphrase length and the frequency when build() runs.
 */
public final class P2pConfigBuilder {

    private P2pConfigBuilder() {
    }

    /**
     * A fresh builder with no name, passphrase or frequency set.
     */
    public static WifiP2pConfig.Builder newBuilder() {
        return new WifiP2pConfig.Builder();
    }
}
