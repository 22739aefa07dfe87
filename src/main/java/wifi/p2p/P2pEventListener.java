package wifi.p2p;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Receives the Wi-Fi P2P events that {@link P2pReceiver} reads from the system broadcasts. It is
 * also the channel listener handed to WifiP2pManager.initialize, so a lost framework channel
 * arrives as {@link #onChannelDisconnected()}.
 */
public interface P2pEventListener extends WifiP2pManager.ChannelListener {

    /**
     * Wi-Fi P2P was switched on (true) or off (false).
     */
    void onWifiP2pStatusChanged(boolean enabled);

    /**
     * A P2P group is connected; group may be null when the broadcast carried none.
     */
    void onConnectionChanged(WifiP2pInfo info, WifiP2pGroup group);

    /**
     * This device's own P2P details changed.
     */
    void onDeviceInfoAvailable(WifiP2pDevice device);

    /**
     * The P2P connection is gone (any state other than connected).
     */
    void onDisconnected();
}
