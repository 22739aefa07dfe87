/*
 * Registers for Wi-Fi P2P system broadcasts and turns device, state and connection intents into
 * P2pEventListener calls. Each call is posted to a Handler bound to the thread that built the
 * receiver, so the listener always runs on that thread's looper.
 */
package wifi.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;

import app.util2.MiShareLogger;

/**
 * P2pReceiver receives the Android Wi-Fi P2P broadcasts and forwards them to a
 * {@link P2pEventListener} by posting each callback to a Handler.
 */
public class P2pReceiver extends BroadcastReceiver {

    private P2pEventListener listener;
    private Handler handler;

    public P2pReceiver(P2pEventListener listener) {
        this.listener = listener;
        // Handler() binds to the constructing thread's Looper, so the receiver must be created on
        // a thread that has one, such as the main thread.
        this.handler = new Handler();
    }

    private void handleDeviceInfoChanged(final Intent intent) {
        WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
        // The device may be null if the extra is missing; the listener decides whether to use it.
        listener.onDeviceInfoAvailable(device);
    }

    private void handleStateChanged(final Intent intent) {
        int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
        // A missing extra (-1) counts as disabled.
        listener.onWifiP2pStatusChanged(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);  //P2P is enabled
    }

    private void handleConnectionChanged(final Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
        WifiP2pGroup p2pGroupInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
        // The NetworkInfo extra decides the path: connected goes to onConnectionChanged with the
        // P2P info and group, and anything else becomes onDisconnected.
        if (info.isConnected()) {
            listener.onConnectionChanged(p2pInfo, p2pGroupInfo);
        } else {
            listener.onDisconnected();
        }
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // Peer changes are registered here but have no case in onReceive, so they are only logged.
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        final String action = intent.getAction();

        MiShareLogger.debug("WifiP2pReceiver", "[CONNECT]onReceive action=" + action);
        // An intent without an action is logged and ignored.
        if (action == null)
            return;

        switch (action) {

            case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION: {
                // Posting defers handling to a later looper turn instead of running inside
                // onReceive.
                handler.post(() -> handleDeviceInfoChanged(intent));
                break;
            }

            case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION: {
                handler.post(() -> handleStateChanged(intent));
                break;
            }

            case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION: {
                handler.post(() -> handleConnectionChanged(intent));
                break;
            }
        }
    }
}
