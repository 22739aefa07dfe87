/*
 * Sends two files from this phone to a played phone and checks that both arrive intact. The share
 * service is bound in process, discovery runs until a scan result made from the app's own advert
 * builders is found, and a two-item ClipData task goes to that device. The test then plays the
 * peer's GATT server: a readable characteristic holds a DeviceStatus, and the status
 * characteristic captures the P2pInfo the app writes, which gives the port of the app's server.
 * The peer joins the Wi-Fi Direct group, connects with the app's own FileTransferSocket, takes the
 * broadcast offer and downloads it, after which the task must be gone.
 */
package com.miui.mishare.connectivity;

import static com.miui.mishare.connectivity.PlayedPhone.waitFor;
import static com.miui.mishare.connectivity.PlayedPhone.groupChanged;
import static com.miui.mishare.connectivity.PlayedPhone.p2pDevice;
import static com.miui.mishare.connectivity.PlayedPhone.advert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ClipData;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Environment;

import app.device.DiscoveredDevice;
import app.task.TaskManager;

import ble.BleAdvertising;

import wifi.p2p.P2pChannelUtils;

import com.miui.mishare.IFileTransferCallback;
import com.miui.mishare.IMiShareService;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.Mission;
import com.miui.mishare.file.FileInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Sending to another phone over the in-app radio stack, the other phone played at
 * its boundary: its advert and GATT service, Android's Wi-Fi Direct group (owner at this machine's
 * loopback) and its WebSocket client, the app's own class for that side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {PlayedPhone.ShadowP2pManager.class, PlayedPhone.ShadowGatt.class})
public class PhoneSendTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sendTwoFilesToPlayedPhone() throws Exception {
        // The returned controller is kept because each later deliverStarts call needs it to hand
        // start requests back to the share service.
        ServiceController<MiShareService> share = PlayedPhone.startShareService(app);
        // the host app holds the share permission
        shadowOf(app).grantPermissions("com.miui.mishare.PERMISSION.ALL");
        // The binder comes straight from onBind, so calls through the interface reach the service
        // in this process without any bind round trip.
        IMiShareService service = IMiShareService.Stub.asInterface(share.get().onBind(new Intent()));
        // The host callback's found map is what the waits and the task's device below read from.
        MiShareServiceTest.HostDiscover discover = new MiShareServiceTest.HostDiscover();
        service.discoverWithIntent(discover, new Intent());
        // Discovery leaves start requests for the share service in Robolectric's queue, and
        // nothing runs them until they are delivered here.
        PlayedPhone.deliverStarts(app, share);
        // the other phone's advert, made by the app's own advertiser classes
        BluetoothDevice peerBle = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66");
        // The same two id bytes go into both adverts, so the parsed service data and the name
        // advert refer to one phone.
        byte[] peerId = {0x5a, 0x17};
        // Both AdvertiseData parts are packed into one raw record, so ScanRecord.parseFromBytes
        // sees the service UUID and the service data of both together.
        byte[] advert = advert(BleAdvertising.buildAdvertiseData(app, peerId, BleAdvertising.serviceUuid),
                BleAdvertising.buildNameAdvertiseData(app, peerId));
        // The constructor takes device, record, RSSI and timestamp, so this is a strong signal
        // (-40) with a zero timestamp.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(peerBle, ScanRecord.parseFromBytes(advert), -40, 0));
        waitFor("phone found", () -> !discover.found.isEmpty());

        File dir = Files.createTempDirectory("mine").toFile();
        File a = new File(dir, "photo.jpg");
        File b = new File(dir, "notes.txt");
        Files.write(a.toPath(), new byte[]{9, 8, 7, 6});
        Files.write(b.toPath(), "my notes".getBytes());
        MiShareTask task = new MiShareTask();
        // Only one advert was injected, so the first found device is the played phone.
        task.device = discover.found.values().iterator().next();
        task.taskId = DiscoveredDevice.newTaskId();
        // The first URI starts the clip and the second is appended, which is why count is set to 2
        // and must match the item count.
        task.clipData = ClipData.newRawUri("", Uri.fromFile(a));
        task.clipData.addItem(new ClipData.Item(Uri.fromFile(b)));
        task.count = 2;
        // Set before send, so whatever the send path reads from this property is the loopback
        // address that the played client connects to below.
        ShadowSystemProperties.override(P2pChannelUtils.ADDRESS_PROPERTY, "127.0.0.1");
        service.send(task);
        // Sending queues further start requests of the share service, and the GATT connect does
        // not start until they are delivered.
        PlayedPhone.deliverStarts(app, share);

        // the other phone's GATT service answers the app's connect, status read and P2P info write
        waitFor("gatt connect", () -> !shadowOf(peerBle).getBluetoothGatts().isEmpty());
        // The app's connect to the peer's address created this BluetoothGatt, and the waits only
        // ever expect one.
        BluetoothGatt gatt = shadowOf(peerBle).getBluetoothGatts().get(0);
        BluetoothGattService peerService = new BluetoothGattService(BleAdvertising.deviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // ShadowGatt.readCharacteristic answers a read with whatever value this characteristic
        // holds, so the app reads the serialized peer DeviceStatus.
        BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(BleAdvertising.clientUuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ);
        DeviceStatus peerStatus = new DeviceStatus();
        // The same MAC is added below as the group client, so the peer seen in the group matches
        // the status the app read.
        peerStatus.p2pMacAddress = "02:11:22:33:44:55";
        status.setValue(peerStatus.toBytes());
        peerService.addCharacteristic(status);
        // The app's write to this characteristic lands in ShadowGatt.written, posted after the
        // call returns.
        peerService.addCharacteristic(new BluetoothGattCharacteristic(BleAdvertising.statusUuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(peerService);
        // Reporting the connection is what lets the app discover the service added above and go on
        // to the read and the write.
        shadowOf(gatt).notifyConnection(peerBle.getAddress());
        waitFor("p2p info written", () -> PlayedPhone.ShadowGatt.written != null);
        // Parsing the written bytes back gives the port on which the app's server listens for the
        // peer.
        P2pInfo written = new P2pInfo(PlayedPhone.ShadowGatt.written);

        // the other phone joins the group and opens the app's WebSocket, with the app's own client
        ReflectionHelpers.callInstanceMethod(PlayedPhone.ShadowP2pManager.group, "addClient", ClassParameter.from(WifiP2pDevice.class, p2pDevice(peerStatus.p2pMacAddress)));
        groupChanged(true, PlayedPhone.ShadowP2pManager.group);
        // The receiver and the transfer callback may add from other threads while waitFor reads on
        // the test thread, so a copy-on-write list is used.
        List<Mission> offers = new CopyOnWriteArrayList<>();
        // Registered before the peer connects, so the offer broadcast with its Mission in extra
        // "m" cannot arrive unseen.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { offers.add(intent.getParcelableExtra("m")); }
        }, new IntentFilter("ConnectivityService.FILE_RECEIVED"));
        // A separate ConnectivityService instance backs the peer's socket, so the peer side does
        // not share state with the app's service.
        Object peer = ReflectionHelpers.callConstructor(Class.forName("filetransfer.server.FileTransferSocket"),
                ClassParameter.from(ConnectivityService.class, Robolectric.buildService(ConnectivityService.class).get()));
        ReflectionHelpers.callInstanceMethod(peer, "connect", ClassParameter.from(String.class, "127.0.0.1"), ClassParameter.from(int.class, written.getPort()),
                ClassParameter.from(String.class, null), ClassParameter.from(String.class, "peer"));
        waitFor("offer", () -> !offers.isEmpty());
        // the other phone's user accepts: it downloads both files from the app's server
        List<FileInfo> received = new CopyOnWriteArrayList<>();
        // Accepting as the peer means downloading the first offer; the callback collects the
        // FileInfo array once the download completes.
        ReflectionHelpers.callInstanceMethod(peer, "receiveFiles", ClassParameter.from(Mission.class, offers.get(0)),
                ClassParameter.from(IFileTransferCallback.class, new IFileTransferCallback.Default() {
                    @Override public void onCompleted(String taskId, FileInfo[] files) { received.addAll(java.util.Arrays.asList(files)); }
                }));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A notification titled "Sent" shows that the sender side finished, so the file checks run
        // only after it.
        waitFor("sent shown", () -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Sent".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        assertEquals(2, received.size());
        // Both phones run in one process with one storage, so the peer's download lands in
        // Downloads/MiShare, where the bytes are compared.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiShare");
        assertArrayEquals(new byte[]{9, 8, 7, 6}, Files.readAllBytes(new File(saved, "photo.jpg").toPath()));
        assertArrayEquals("my notes".getBytes(), Files.readAllBytes(new File(saved, "notes.txt").toPath()));
        // Finishing the send removes the task from the TaskManager singleton, so looking up its id
        // returns null.
        assertTrue("the task is done", TaskManager.getInstance().findTask(task.taskId) == null);
    }

}
