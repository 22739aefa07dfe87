/*
 * Runs the NFC-touch share service end to end under Robolectric and checks what reaches the
 * touched phone. The test writes two local files and starts the service with an intent naming them
 * and the touched device. It then waits for the service to open a client channel, which
 * FakeContinuity records. The touched phone's side is a proxy Channel that appends every sent
 * packet to one list and reports each send as fully transferred. The test accepts the
 * FileSendRequest by echoing its request id, then checks the list's order: request, both files'
 * bytes, then FileSendComplete. peerChannel and playDeviceService are package-visible static
 * helpers that the one-hop test also calls.
 */
package com.miui.mishare.nfcshare.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.miui.mishare.message.proto.FileSendCompleteOuterClass.FileSendComplete;
import com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest;
import com.miui.mishare.message.proto.FileSendRequestRespone.FileSendRequestResponse;
import com.miui.mishare.connectivity.refactor.lyra.LyraShareListenerServiceTest;
import com.xiaomi.continuity.FakeContinuity;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.netbus.IDeviceService;

import mishare.transfer2.ProtocolCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.xiaomi.continuity.channel", "com.xiaomi.miexpress"},
        shadows = {FakeContinuity.class, FakeContinuity.NoNativeLibrary.class})
public class NfcShareServiceTest {
    /** Messages and file contents that reached the touched phone, in order. */
    private final List<Object> received = new CopyOnWriteArrayList<>();

    /** An NFC touch sends both files to the touched phone, which accepts them. */
    @Test
    public void nfcTouchTransferSendsBothFilesToTouchedPhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LyraShareListenerServiceTest.grantConsentAndPermissions(app);
        // installService clears FakeContinuity's recorded calls and channel maps, so it must run
        // before the service starts; run later, it could wipe the client key awaited below.
        FakeContinuity.installService(app);
        // Lets the service's device lookup by id resolve, through a bound binder, to a described
        // phone carrying the same id.
        playDeviceService(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);

        // Each index pairs a file with its bytes: index 0 becomes photo.jpg with 3 bytes, index 1
        // becomes note.txt with the 5 bytes of "hello". The received byte arrays are matched
        // against these by position.
        byte[][] contents = {{1, 2, 3}, "hello".getBytes()};
        ArrayList<Uri> files = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File file = new File(app.getExternalFilesDir(null), i == 0 ? "photo.jpg" : "note.txt");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(contents[i]);
            }
            files.add(Uri.fromFile(file));
        }
        // The extras describe the touch: the files to send, the touched phone's Bluetooth address,
        // its device id and type, and the package that shared them.
        Intent intent = new Intent("com.miui.mishare.action.NFC_TOUCH_TRANSFER")
                .putParcelableArrayListExtra("fileList", files)
                .putExtra("btMac", "AA:BB:CC:DD:EE:FF")
                .putExtra("deviceId", "did-touched")
                .putExtra("deviceType", 1)
                .putExtra("oneHopSharePackage", "com.miui.gallery");
        // create and startCommand run onCreate and onStartCommand (flags 0, start id 1) on the
        // test thread; the send carries on asynchronously, hence the polling awaits below.
        ServiceController<NfcShareService> controller = Robolectric.buildService(NfcShareService.class, intent).create().startCommand(0, 1);

        // FakeContinuity keys client channels as deviceId/serviceName, so this is the channel
        // opened to the touched device.
        String key = "did-touched/miNfcShare";
        assertTrue("channel to the touched device: " + FakeContinuity.calls,
                FakeContinuity.await(() -> FakeContinuity.clients.containsKey(key)));
        Channel peer = peerChannel("did-touched", received);
        // Reports the channel as created, on the executor the service supplied, and hands it the
        // proxy peer.
        toClient(key, l -> l.onChannelCreateSuccess(peer));
        assertTrue("request: " + received, FakeContinuity.await(() -> received.stream().anyMatch(m -> m instanceof FileSendRequest)));
        FileSendRequest request = (FileSendRequest) received.stream().filter(m -> m instanceof FileSendRequest).findFirst().get();
        assertEquals(2, request.getFileInfoCount());
        // The acceptance reuses the request's id and carries a reject reason of 0, which both
        // tests in this package treat as accepted.
        toClient(key, l -> l.onChannelReceive(peer, Packet.fromBytes(ProtocolCodec.encode(FileSendRequestResponse.newBuilder()
                .setRequestId(request.getRequestId()).setRejectReason(0).build()))));

        // The list cannot be empty here, because the request was already appended, so get(size -
        // 1) is safe on every poll.
        assertTrue("files, then completion: " + received, FakeContinuity.await(() -> received.get(received.size() - 1) instanceof FileSendComplete));
        // With the request at index i, the two files' bytes follow at i + 1 and i + 2; for
        // example, a request at 0 puts photo.jpg's bytes at 1 and note.txt's at 2.
        int first = received.indexOf(request) + 1;
        assertArrayEquals(contents[0], (byte[]) received.get(first));
        assertArrayEquals(contents[1], (byte[]) received.get(first + 1));
        assertTrue("service stops after the send", FakeContinuity.await(() -> shadowOf(controller.get()).isStoppedBySelf()));
    }

    /** Plays the continuity service's callback to a client channel listener, on the executor the app gave. */
    private static void toClient(String key, java.util.function.Consumer<ChannelListener> event) {
        // If no channel was created under the key, executors.get returns null and execute throws a
        // NullPointerException. The listener itself is looked up inside the task, so it is read
        // when the executor runs the event.
        Executor executor = FakeContinuity.executors.get(key);
        executor.execute(() -> event.accept(FakeContinuity.clients.get(key)));
    }

    /** The touched phone's end of the channel: decodes messages, reads file packets, reports each send done. */
    static Channel peerChannel(String deviceId, List<Object> received) {
        // Any method not matched below gets false, 0 or null according to its return type;
        // returning null for a primitive return would make the proxy call throw.
        return (Channel) Proxy.newProxyInstance(Channel.class.getClassLoader(), new Class<?>[] {Channel.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "isActive":
                    return true;
                case "getChannelId":
                    return 100;
                case "getDeviceId":
                    return deviceId;
                // send receives the packet, a progress callback and an executor as its arguments.
                // The packet is recorded, and then one progress update reporting all bytes as
                // transferred is posted on that executor.
                case "send":
                    Packet packet = (Packet) args[0];
                    byte[] bytes = packet.asBytes();
                    // Packets of type 1 are decoded with ProtocolCodec into protocol messages;
                    // packets of any other type are kept as raw bytes, which is how file contents
                    // land in the list.
                    received.add(packet.getPacketType() == 1 ? ProtocolCodec.decode(bytes) : bytes);
                    ((Executor) args[2]).execute(() -> ((PacketTransferProgressCallback) args[1]).onPacketTransferProgressUpdate(
                            packet, new PacketTransferProgress(0, bytes.length, bytes.length)));
                    return null;
                default:
                    return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
            }
        });
    }

    /** The continuity service's device directory: describes the device it is asked about. */
    static void playDeviceService(Application app) {
        // The same Binder is returned by asBinder and has the proxy attached under the interface
        // descriptor. Its queryLocalInterface therefore yields the proxy itself, and the app's
        // Stub.asInterface uses it in-process.
        Binder binder = new Binder();
        IDeviceService service = (IDeviceService) Proxy.newProxyInstance(IDeviceService.class.getClassLoader(),
                new Class<?>[] {IDeviceService.class}, (proxy, method, args) -> {
                    // getDeviceInfo answers at once through the ResultReceiver, with result code 0
                    // and a DeviceInfo under "result" that echoes the asked device id.
                    if (method.getName().equals("getDeviceInfo")) {
                        Bundle result = new Bundle();
                        result.putParcelable("result", new DeviceInfo.Builder().setDeviceId((String) args[0])
                                .setDeviceName("Touched phone").setDeviceType(1).build());
                        ((ResultReceiver) args[1]).send(0, result);
                    }
                    // Every method other than asBinder, getDeviceInfo included, returns null.
                    return method.getName().equals("asBinder") ? binder : null;
                });
        binder.attachInterface(service, IDeviceService.DESCRIPTOR);
        ComponentName name = new ComponentName("com.xiaomi.mi_connect_service", "com.xiaomi.continuity.netbus.service.DeviceService");
        // A bindService whose intent names this component is answered with the binder above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
    }
}
