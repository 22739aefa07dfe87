package com.miui.mishare.connectivity;

import static com.miui.mishare.connectivity.PlayedPhone.waitFor;
import static com.miui.mishare.connectivity.PlayedPhone.groupChanged;
import static com.miui.mishare.connectivity.PlayedPhone.p2pDevice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGattServer;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Environment;
import android.service.notification.StatusBarNotification;

import app.task.TaskManager;

import ble.BleAdvertising;

import com.miui.mishare.ConnectionConfig;
import com.miui.mishare.Mission;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Receiving from another phone over the in-app radio stack, the other phone played at
 * its boundary: its GATT write of its P2P info, Android's Wi-Fi Direct broadcasts (a group whose
 * owner is this machine's loopback) and its WebSocket server, the app's own class for that side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {PlayedPhone.ShadowP2pManager.class, PlayedPhone.ShadowGatt.class})
public class PhoneReceiveTest {
    private final Application app = RuntimeEnvironment.getApplication();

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
        PlayedPhone.startShareService(app);
        ConnectivityService connectivity = PlayedPhone.connectivity;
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

        // Android reports this phone joined the peer's group
        WifiP2pGroup group = new WifiP2pGroup();
        ReflectionHelpers.callInstanceMethod(group, "setOwner", ClassParameter.from(WifiP2pDevice.class, p2pDevice(mac)));
        groupChanged(false, group);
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

        // a third offer, which the other phone drops before the user accepts: the download is refused, the task
        // ends and no receive is left waiting for its files
        offer(peerServer, "task-3", c);
        waitFor("a third prompt", () -> prompts(notifications).length == 1);
        ReflectionHelpers.<java.util.Map<?, ?>>getField(peerServer, "missions").remove("task-3");
        prompts(notifications)[0].actions[1].actionIntent.send();
        waitFor("the refused download ends the task", () -> TaskManager.getInstance().findTask("task-3") == null
                && Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("CancelMonitor")));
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
