/*
 * Runs the real ConnectivityService under Robolectric and reaches it only through the Connectivity
 * client, the way another app would. The test resets the client singleton, turns on a shadow BLE
 * adapter, and registers the service's own binder as the answer to the client's explicit bind, so
 * the bind, advertise and discovery calls all go through the real IConnectivity interface. Every
 * listener appends to one shared event list, and the assertions read that list after the main
 * looper is idled. Because the BLE work runs on its own thread, the scan check polls with a
 * bounded wait instead of relying on a single idle.
 */
package com.miui.mishare.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.miui.mishare.AdvertisingConfig;
import com.miui.mishare.AdvertisingListener;
import com.miui.mishare.ConnectionConfig;
import com.miui.mishare.Connectivity;
import com.miui.mishare.DiscoveryConfig;
import com.miui.mishare.DiscoveryListener2;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.ble.central.BleCentralManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The share engine's client (Connectivity) binds ConnectivityService as Android would and
 * drives the IConnectivity primitives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowSyncedLeScanner.class)
public class ConnectivityServiceTest {
    /**
     * Assertions read this list only after the main looper has been idled, and index 0 must hold
     * the connect event, so anything logged before the bind completes would break the first
     * assert.
     */
    private final List<String> events = new ArrayList<>();

    /** Bounded wait; the vendor continuity service is absent here, so some BLE steps wait it out first. */
    private static boolean waitForShareScan(BluetoothAdapter adapter) throws InterruptedException {
        // The deadline is 30 s from now; once the clock passes it the loop returns false, so a
        // scan that never starts fails the assert instead of hanging the test.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling runs any main-thread work that the BLE thread has posted before the scanner's
            // registered callbacks are inspected.
            shadowOf(Looper.getMainLooper()).idle();
            boolean found = false;
            for (Object callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                // A scan counts only if its callback's class name starts with BleCentralManager's
                // name, which also covers its nested and anonymous classes such as
                // BleCentralManager$1; scans registered by other classes are ignored.
                found |= callback.getClass().getName().startsWith(BleCentralManager.class.getName());
            }
            if (found) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The short sleep gives the BLE thread time to run between polls.
            Thread.sleep(20);
        }
    }

    @Test
    public void clientAdvertisesAndDiscoversOverBle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a fresh process: the client singleton of an earlier test is not carried over
        ReflectionHelpers.setStaticField(Connectivity.class, "instance", null);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        adapter.enable();
        // The service is created directly, and its onBind binder is mapped to the
        // package-and-class intent the client binds with; if that intent did not match, the bind
        // would get no answer and "connected" would never arrive.
        ConnectivityService service = Robolectric.buildService(ConnectivityService.class).create().get();
        Intent bind = new Intent().setClassName("com.miui.mishare.connectivity", ConnectivityService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ConnectivityService.class), service.onBind(bind));

        // Because the static instance was cleared above, getInstance builds a new client for this
        // application.
        Connectivity connectivity = Connectivity.getInstance(app);
        connectivity.bind(new Connectivity.ConnectionStateListener() {
            public void onConnected() { events.add("connected"); }
            public void onDisconnected() { events.add("disconnected"); }
        });
        AdvertisingListener advertising = new AdvertisingListener() {
            public void onAdvertiseFailure(int error) { events.add("advertise failure " + error); }
            public void onAdvertiseSuccess() { events.add("advertise ok"); }
            public void onDeviceConnecting(RemoteDevice device, ConnectionConfig config) { }
        };
        DiscoveryListener2 discovery = new DiscoveryListener2() {
            public void onDeviceChanged(RemoteDevice device) { }
            public void onDeviceLost(String deviceId) { }
            public void onDiscoverFailure(int error) { events.add("discover failure " + error); }
        };
        // Type 1 advertising with the first listener is expected to report "advertise ok".
        connectivity.startAdvertising(new AdvertisingConfig.AdvertisingConfigBuilder().setType(1).build(), advertising);
        connectivity.startDiscovery(new DiscoveryConfig.DiscoveryConfigBuilder().setType((byte) 1).build(), discovery);
        // This second advertise uses type 7 and a separate listener, and it is issued while the
        // first one is still on; the asserts below expect this request to report failure code 3.
        connectivity.startAdvertising(new AdvertisingConfig.AdvertisingConfigBuilder().setType(7).build(), new AdvertisingListener() {
            public void onAdvertiseFailure(int error) { events.add("advertise failure " + error); }
            public void onAdvertiseSuccess() { events.add("second advertise ok"); }
            public void onDeviceConnecting(RemoteDevice device, ConnectionConfig config) { }
        });
        // A single idle delivers the bind result and the callbacks queued behind it before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("connected", events.get(0));
        assertTrue(events.toString(), events.contains("advertise ok"));
        assertTrue(events.toString(), events.contains("advertise failure 3"));
        // While advertising and discovery are active, the service is expected to hold a wake lock;
        // this latest lock is the one checked again after both are stopped.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock != null && wakeLock.isHeld());
        // the BLE layer runs on its own thread: wait (bounded) for the share scan to start
        assertTrue("no BLE scan started", waitForShareScan(adapter));

        // Stopping uses the same listener objects that started each operation, and after the idle
        // the same wake lock must no longer be held.
        connectivity.stopAdvertising(advertising);
        connectivity.stopDiscovery(discovery);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wakeLock.isHeld());
    }
}
