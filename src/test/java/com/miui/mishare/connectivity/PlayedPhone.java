/*
 * Plays the far phone and the Android pieces that Robolectric leaves out for the phone-to-phone
 * tests. ShadowP2pManager and ShadowGatt answer Wi-Fi Direct and GATT calls by posting to the main
 * looper, so answers arrive after the call returns. Their static group and written fields carry
 * the formed group and the last written bytes over to the tests. startShareService must run first:
 * it resets the Connectivity singleton, grants permissions, turns on the radios, wires up
 * ConnectivityService for binding and starts MiShareService. After that the tests move the system
 * along with groupChanged broadcasts, deliverStarts and waitFor polling.
 */
package com.miui.mishare.connectivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import app.task.SwitchStateHelper;

import com.miui.mishare.Connectivity;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The other phone at its boundary, for the phone-to-phone tests: Android's Wi-Fi Direct and GATT
 * callbacks that Robolectric does not make, its advert, and the share service it talks to.
 */
public final class PlayedPhone {
    /** The app's radio service, as the share service binds it. */
    static ConnectivityService connectivity;

    /**
     * Only static helpers and nested shadows live here, so the class is never instantiated.
     */
    private PlayedPhone() {
    }

    /**
     * Android's Wi-Fi Direct service: answers a channel's requests, and forms the group a
     * createGroup asks for with this phone as its owner, at this machine's loopback.
     */
    @Implements(WifiP2pManager.class)
    public static class ShadowP2pManager extends ShadowWifiP2pManager {
        /**
         * The static field outlives the shadow instance, so a test can add a client to the group
         * the app created and broadcast it again.
         */
        static WifiP2pGroup group;

        @Implementation
        protected void requestDeviceInfo(WifiP2pManager.Channel channel, WifiP2pManager.DeviceInfoListener listener) {
            // The reported address equals the owner set in createGroup, so this phone's own device
            // and its group owner match.
            new Handler(Looper.getMainLooper()).post(() -> listener.onDeviceInfoAvailable(p2pDevice("02:aa:bb:cc:dd:ee")));
        }

        @Implementation
        protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            // Cancelling always succeeds, one main-looper turn later.
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }

        @Implementation
        @Override
        protected void createGroup(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
            // The call to super keeps ShadowWifiP2pManager's handling of the listener, and the
            // group is built on top of it.
            super.createGroup(channel, config, listener);
            group = new WifiP2pGroup();
            // The network name and passphrase come from the config the app passed, so the group
            // reports back what the app asked for.
            ReflectionHelpers.callInstanceMethod(group, "setOwner", ClassParameter.from(WifiP2pDevice.class, p2pDevice("02:aa:bb:cc:dd:ee")));
            ReflectionHelpers.callInstanceMethod(group, "setNetworkName", ClassParameter.from(String.class, config.getNetworkName()));
            ReflectionHelpers.callInstanceMethod(group, "setPassphrase", ClassParameter.from(String.class, config.getPassphrase()));
            // Posted rather than called, so the connection-changed broadcast follows createGroup's
            // return, as on a device.
            new Handler(Looper.getMainLooper()).post(() -> groupChanged(true, group));
        }
    }

    /**
     * The other phone's GATT server: it answers a read or write after the call returns, as the
     * radio does (Robolectric answers inside the call).
     */
    @Implements(BluetoothGatt.class)
    public static class ShadowGatt extends ShadowBluetoothGatt {
        /**
         * Volatile because waitFor polls it; it holds only the latest write and is overwritten by
         * each one.
         */
        static volatile byte[] written;
        /**
         * The real BluetoothGatt is handed to the callbacks, so the app sees the same object it
         * called.
         */
        @RealObject BluetoothGatt gatt;

        @Implementation
        @Override
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            // Status 0 is success, and the characteristic passed back keeps the value the played
            // peer stored in it.
            new Handler(Looper.getMainLooper()).post(() -> getGattCallback().onCharacteristicRead(gatt, characteristic, 0));
            return true;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            // The value is captured inside the posted task, just before the write callback, so by
            // the time the callback runs the app's bytes are in written.
            new Handler(Looper.getMainLooper()).post(() -> {
                written = characteristic.getValue();
                getGattCallback().onCharacteristicWrite(gatt, characteristic, 0);
            });
            return true;
        }
    }

    static WifiP2pDevice p2pDevice(String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        return device;
    }

    /** Android's broadcast that this phone is in a formed group, whose owner is loopback here. */
    static void groupChanged(boolean owner, WifiP2pGroup group) {
        // The info always reports a formed group whose owner address is loopback; only
        // isGroupOwner varies with the argument.
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        // Sent as the system's connection-changed broadcast with connected network info, the P2P
        // info and the group.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 13, 0, true, true))
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
    }

    /**
     * Gives up after at most 1000 rounds, about 10 s of wall time and 10 s of looper time, then
     * fails with what as the message.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Looper time advances for posted callbacks, and the real sleep lets socket and worker
            // threads progress between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** The share service with receive mode "everyone", advertising over the in-app radio stack. */
    static ServiceController<MiShareService> startShareService(Application app) throws Exception {
        // Clearing the singleton keeps a previous test's Connectivity from being reused by this
        // test's services.
        ReflectionHelpers.setStaticField(Connectivity.class, "instance", null);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Every permission the manifest requests is granted, so no permission check in the app
        // fails.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        SettingsUtils.setCtaAgreed(app);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        app.getSystemService(BluetoothManager.class).getAdapter().enable();
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        // Bind intents for ConnectivityService by class name get this instance's binder, so the
        // share service and the tests use the same object.
        connectivity = Robolectric.buildService(ConnectivityService.class).create().get();
        Intent bind = new Intent().setClassName("com.miui.mishare.connectivity", ConnectivityService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ConnectivityService.class), connectivity.onBind(bind));
        ServiceController<MiShareService> share = Robolectric.buildService(MiShareService.class).create().startCommand(0, 1);
        // The idle runs the service's posted setup before the switch-state broadcast, and the
        // second idle handles the broadcast before pending starts are delivered.
        shadowOf(Looper.getMainLooper()).idle();
        SwitchStateHelper.broadcastSwitchState(2);
        shadowOf(Looper.getMainLooper()).idle();
        deliverStarts(app, share);
        return share;
    }

    /** As Android does, delivers the share service's own start requests to it. */
    static void deliverStarts(Application app, ServiceController<MiShareService> share) {
        Intent next;
        // Intents for other components are drained and dropped; starts queued during a delivery
        // are picked up by the same loop until the queue is empty.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MiShareService.class.getName())) {
                share.withIntent(next).startCommand(0, 10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Advertising data as the radio sends it: flags, then each part's service UUIDs and service data. */
    static byte[] advert(AdvertiseData... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // AD structures are a length byte counting the type and data, then the type: this is a
        // two-byte flags entry.
        out.write(new byte[]{2, 1, 6}, 0, 3);
        for (AdvertiseData part : parts) {
            for (ParcelUuid uuid : part.getServiceUuids()) {
                // The length 17 is one type byte plus the 16 UUID bytes, with the UUID written
                // least significant half first and little-endian, as the radio sends it.
                out.write(new byte[]{17, 7}, 0, 2);
                out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(uuid.getUuid().getLeastSignificantBits())
                        .putLong(uuid.getUuid().getMostSignificantBits()).array(), 0, 16);
            }
            for (java.util.Map.Entry<ParcelUuid, byte[]> data : part.getServiceData().entrySet()) {
                // A 16-bit UUID in the base form has its value in the top 32 bits of the most
                // significant half, so 00001234-... gives 0x1234, which is written low byte first
                // as 34 12.
                int uuid16 = (int) (data.getKey().getUuid().getMostSignificantBits() >>> 32);
                // The length is the type byte, the two UUID bytes and the data, so 5 data bytes
                // give 8.
                out.write(new byte[]{(byte) (3 + data.getValue().length), 0x16, (byte) uuid16, (byte) (uuid16 >> 8)}, 0, 4);
                out.write(data.getValue(), 0, data.getValue().length);
            }
        }
        return out.toByteArray();
    }
}
