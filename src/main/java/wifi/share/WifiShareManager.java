/*
 * Front end that builds a HostManager for running a hotspot and a GuestManager for joining one,
 * forwarding each public call to the matching manager.
 */
package wifi.share;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiShareManager {
    private WifiManager wifiManager;
    private HostManager hostManager;
    private GuestManager guestManager;

    public WifiShareManager(Context context, HostListener hostListener, GuestListener guestListener) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The host side gets the WifiManager from the application context, while GuestManager
        // looks up its own services.
        hostManager = new HostManager(context, wifiManager, hostListener);
        guestManager = new GuestManager(context, guestListener);
    }

    public void destroy() {
        hostManager.destroy();
        guestManager.destroy();
        // Both managers are dropped, so any later call on this object throws NullPointerException.
        hostManager = null;
        guestManager = null;
    }

    // ---------------------------------------------------作为被连接端，创建AP------------------------------------------------------------------
    public interface HostListener {
        void onApStarted(int channel);

        void onApFailed(int reason);

        void onApClosed();
    }

    public void startHost(WifiApConfig config) {
        hostManager.startHostAp(config);
    }

    public void stopHost() {
        hostManager.shutdown();
    }
    public boolean isHostAvailable() {
        return hostManager.isHotspotEnabled();
    }


    // ---------------------------------------------------作为连接端，连接AP------------------------------------------------------------------
    public interface GuestListener {
        void onConnectFail();

        void onDisconnected();

        void onConnectSuccess();
    }

    public void connectToHost(WifiApConfig config) {
        guestManager.connect(config);
    }

    public void disconnectFromHost() {
        guestManager.disconnect();
    }
}
