package com.miui.mishare.connectivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import app.task.SwitchStateHelper;

import ble.BleAdvertising;

import com.miui.mishare.ConnectionConfig;
import com.miui.mishare.Connectivity;
import com.miui.mishare.Mission;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * J4, J1/J2, J26, J28: phone-to-phone transfer over the in-app radio stack, with the other phone
 * played at its boundary: its BLE writes, Android's Wi-Fi Direct broadcasts (a group whose owner
 * is this machine's loopback) and its side of the WebSocket protocol, run by the app's own
 * classes for that side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = PhoneTransferTest.ShadowP2pManager.class)
public class PhoneTransferTest {
    /** Android's Wi-Fi Direct service answers a channel's device-info request with this phone. */
    @Implements(WifiP2pManager.class)
    public static class ShadowP2pManager extends ShadowWifiP2pManager {
        @Implementation
        protected void requestDeviceInfo(WifiP2pManager.Channel channel, WifiP2pManager.DeviceInfoListener listener) {
            WifiP2pDevice device = new WifiP2pDevice();
            device.deviceAddress = "02:aa:bb:cc:dd:ee";
            new Handler(Looper.getMainLooper()).post(() -> listener.onDeviceInfoAvailable(device));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ConnectivityService connectivity;

    private void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** The share service with receive mode "everyone", advertising over the in-app radio stack. */
    private ServiceController<MiShareService> startShareService() throws Exception {
        ReflectionHelpers.setStaticField(Connectivity.class, "instance", null);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        SettingsUtils.setCtaAgreed(app);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        app.getSystemService(BluetoothManager.class).getAdapter().enable();
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        connectivity = Robolectric.buildService(ConnectivityService.class).create().get();
        Intent bind = new Intent().setClassName("com.miui.mishare.connectivity", ConnectivityService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ConnectivityService.class), connectivity.onBind(bind));
        ServiceController<MiShareService> share = Robolectric.buildService(MiShareService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        SwitchStateHelper.broadcastSwitchState(2);
        shadowOf(Looper.getMainLooper()).idle();
        // as Android does, deliver the service's own start requests to it
        Intent next;
        int startId = 2;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MiShareService.class.getName())) {
                share.withIntent(next).startCommand(0, startId++);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return share;
    }

    /** The other phone's WebSocket server, the app's own class, on loopback. */
    private Object startPeerServer(int port) throws Exception {
        ConnectivityService peer = Robolectric.buildService(ConnectivityService.class).get();
        return ReflectionHelpers.callConstructor(Class.forName("filetransfer.server.WebSocketFileServer"),
                ClassParameter.from(ConnectivityService.class, peer), ClassParameter.from(String.class, "127.0.0.1"),
                ClassParameter.from(int.class, port), ClassParameter.from(String.class, "peer"));
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void receiveTwoFilesAcceptedAndOneDeclined() throws Exception {
        startShareService();
        // a locked phone shows the offer as a notification with Accept and Decline
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        int port = freePort();
        Object peerServer = startPeerServer(port);
        File dir = Files.createTempDirectory("peer").toFile();
        File a = new File(dir, "a.txt");
        File b = new File(dir, "b.bin");
        Files.write(a.toPath(), "first file".getBytes());
        Files.write(b.toPath(), new byte[]{1, 2, 3, 4, 5});

        // Bluetooth adds the GATT service; Robolectric never reports it
        BluetoothGattServer server = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(connectivity, "bleManager"), "peripheralManager"), "gattServer");
        shadowOf(server).getGattServerCallback().onServiceAdded(0, server.getService(BleAdvertising.deviceUuid));
        // the other phone writes its P2P group info to the status characteristic
        String mac = "02:11:22:33:44:55";
        ConnectionConfig config = new ConnectionConfig.Builder().setGuidingNetworkType(1).setMainNetworkType(1).setProtocolType(2).build();
        byte[] p2pInfo = new P2pInfo(MiShareUtils.getHexShortValue(), mac, port, 2437, config, "DIRECT-ab-peer", "12345678", 0).toBytes();
        shadowOf(server).notifyOnCharacteristicWriteRequest(ShadowBluetoothDevice.newInstance("11:22:33:44:55:66"), 1,
                server.getService(BleAdvertising.deviceUuid).getCharacteristic(BleAdvertising.statusUuid), false, true, 0, p2pInfo);
        waitFor("p2p connect", () -> ReflectionHelpers.getField(ReflectionHelpers.getField(connectivity, "p2pManager"), "connectParams") != null);

        // Android reports this phone joined the peer's group, whose owner is loopback here
        WifiP2pInfo groupInfo = new WifiP2pInfo();
        groupInfo.groupFormed = true;
        groupInfo.groupOwnerAddress = InetAddress.getLoopbackAddress();
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceAddress = mac;
        WifiP2pGroup group = new WifiP2pGroup();
        ReflectionHelpers.callInstanceMethod(group, "setOwner", ClassParameter.from(WifiP2pDevice.class, owner));
        ReflectionHelpers.callInstanceMethod(group, "setNetworkName", ClassParameter.from(String.class, "DIRECT-ab-peer"));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 13, 0, true, true))
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, groupInfo)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
        waitFor("peer connected", () -> ReflectionHelpers.getField(peerServer, "webSocketContext") != null);

        // the other phone offers two tasks: a.txt + b.bin, then c.txt
        offer(peerServer, "task-1", a, b);
        File c = new File(dir, "c.txt");
        Files.write(c.toPath(), "declined".getBytes());
        offer(peerServer, "task-2", c);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor("two prompts", () -> prompts(notifications).length == 2);
        Notification[] prompts = prompts(notifications);
        assertEquals("Waiting to receive", prompts[0].extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Decline", prompts[0].actions[0].title.toString());
        assertEquals("Accept", prompts[0].actions[1].title.toString());
        // the user declines the second offer and accepts the first
        prompts[1].actions[0].actionIntent.send();
        prompts[0].actions[1].actionIntent.send();

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiShare");
        waitFor("received", () -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Received".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        assertArrayEquals("first file".getBytes(), Files.readAllBytes(new File(saved, "a.txt").toPath()));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(new File(saved, "b.bin").toPath()));
        assertEquals(2, saved.list().length);
        // the other phone was told of the refusal and holds no offer any more
        assertTrue(ReflectionHelpers.<java.util.Map<?, ?>>getField(peerServer, "missions").isEmpty());
    }

    /** The prompts in the order the offers came, by notification id. */
    private static Notification[] prompts(NotificationManager notifications) {
        return java.util.Arrays.stream(notifications.getActiveNotifications()).sorted(java.util.Comparator.comparingInt(StatusBarNotification::getId))
                .map(StatusBarNotification::getNotification).filter(n -> n.actions != null && n.actions.length == 2).toArray(Notification[]::new);
    }

    private static void offer(Object peerServer, String taskId, File... files) {
        Uri[] uris = new Uri[files.length];
        long size = 0;
        for (int i = 0; i < files.length; i++) {
            uris[i] = Uri.fromFile(files[i]);
            size += files[i].length();
        }
        ReflectionHelpers.callInstanceMethod(peerServer, "sendFile", ClassParameter.from(Mission.class,
                new Mission(true, taskId, files[0].getName(), "*/*", files.length, size, 0, 0, uris)), ClassParameter.from(byte[].class, null));
    }
}
