/*
 * Drives WifiConnectManager against Robolectric's WifiManager shadow. connect adds a configured
 * network, and the test then plays the OS side by setting the connection info and sending a
 * network-state broadcast, after which the manager reports through the listener. TapDataUtil is
 * checked along the way for how it reads the tap text. Results are recorded as strings in order,
 * so a whole sequence, including the absence of a second report, compares in one assertion.
 */
package app.tap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.miui.mishare.tap.TapData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Wi-Fi credentials shared by tap are read from the tap text and joined on the receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiConnectManagerTest {

    /**
     * JUnit creates a new instance for each test, so these fields, including the results list,
     * start fresh every time.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final List<String> results = new ArrayList<>();

    private final WifiConnectManager.ConnectListener listener = new WifiConnectManager.ConnectListener() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onFailure(int reason) {
            results.add("failure " + reason);
        }
    };

    /**
     * Builds tap data with action "wifi" and the given JSON as its text, which is the input
     * TapDataUtil parses.
     */
    private TapData wifiTap(String json) {
        TapData data = new TapData(app, "com.android.settings");
        data.setAction("wifi");
        data.setText(json);
        return data;
    }

    /** The OS reports that the phone is now on the network with this id. */
    private void osConnects(int networkId) {
        // The manager matches the connection info's network id against the network it added.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifi).setConnectionInfo(info);
        // Reports a connected Wi-Fi network as available, in both detailed and coarse state.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        // Idling lets the registered broadcast receiver run before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappedWifiIsAddedAsPskNetworkAndReportedOnceConnected() {
        TapData data = wifiTap("{\"ssid\":\"Home\",\"password\":\"pw123456\",\"securityType\":\"1\",\"enableShare\":true}");
        assertTrue(TapDataUtil.isWifi(data));
        assertTrue(TapDataUtil.isWifiShareable(data));
        assertEquals("Home", TapDataUtil.getWifiName(data));

        // Security byte 1 yields WPA_PSK key management, per the assertions below; no BSSID is
        // given.
        new WifiConnectManager(app).connect(TapDataUtil.getWifiName(data), "pw123456", (byte) 1, null, false, listener);

        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        WifiConfiguration added = networks.get(0);
        // SSID and key are stored wrapped in double quotes, the WifiConfiguration form for plain
        // strings.
        assertEquals("\"Home\"", added.SSID);
        assertEquals("\"pw123456\"", added.preSharedKey);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // Adding the network alone reports nothing; success waits for the OS to connect to that
        // id.
        assertTrue(results.isEmpty());

        osConnects(added.networkId);
        assertEquals("[success]", results.toString());
    }

    @Test
    public void otherNetworkDoesNotCountAndTwentySecondsWithoutItFailsAndForgetsTheNetwork() {
        // JSON without enableShare is not shareable, and unparsable text is neither shareable nor
        // an error: its name reads back as "".
        TapData notShared = wifiTap("{\"ssid\":\"Office\"}");
        assertFalse(TapDataUtil.isWifiShareable(notShared));
        TapData garbled = wifiTap("not json");
        assertFalse(TapDataUtil.isWifiShareable(garbled));
        assertEquals("", TapDataUtil.getWifiName(garbled));

        // Security byte 2 selects SAE, and the given BSSID is stored on the configuration.
        new WifiConnectManager(app).connect("Office", "secret-pw", (byte) 2, "02:00:00:00:00:01", true, listener);
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.SAE));
        assertEquals("02:00:00:00:00:01", added.BSSID);

        // A connection to a different id does not count as success or failure.
        osConnects(added.networkId + 1);
        assertTrue(results.isEmpty());

        // Twenty seconds of looper time passes the timeout, giving reason 5 and removing the added
        // configuration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("[failure 5]", results.toString());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        // The receiver is gone once the result is out: a late connection is not reported again.
        osConnects(added.networkId);
        assertEquals("[failure 5]", results.toString());
    }

    /** The user turns the tapped network down: it is forgotten, and nothing is reported later. */
    @Test
    public void cancelledConnectIsForgottenAndNotReportedLater() {
        WifiConnectManager manager = new WifiConnectManager(app);
        manager.connect("Home", "pw123456", (byte) 1, null, false, listener);
        // cancelConnect removes the network at once, and the pending timeout reports nothing when
        // twenty seconds later pass.
        manager.cancelConnect();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(results.toString(), results.isEmpty());
    }
}
