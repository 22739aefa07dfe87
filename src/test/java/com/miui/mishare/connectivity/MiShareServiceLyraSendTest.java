/*
 * Drives MiShareService through continuity-service sends and discovery, with FakeContinuity
 * shadows standing in for the vendor continuity service, its express channels, native library and
 * net bus. The first test builds a one-file send task whose device carries the connection_lyra
 * extra, starts the service with a SEND_TASK intent, and waits until FakeContinuity records a
 * channel creation for that device. The second test reuses MiShareServiceTest's setup to bind as a
 * host, lets the app register its discovery listener with the fake net bus, and feeds that
 * listener a device signed in to another account. Both tests poll with FakeContinuity.await,
 * because the recorded calls and found devices are not present right after the triggering call.
 */
package com.miui.mishare.connectivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.miui.mishare.IMiShareService;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.refactor.lyra.LyraShareListenerServiceTest;
import com.xiaomi.continuity.FakeContinuity;
import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.netbus.DiscoveryData;

import app.lyra.LyraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The listed packages are instrumented so that the FakeContinuity shadows can replace classes in
 * them; without instrumentation, the real channel, express and net-bus classes would run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.xiaomi.continuity.channel", "com.xiaomi.miexpress", "com.xiaomi.continuity.netbus"},
        shadows = {FakeContinuity.class, FakeContinuity.NoNativeLibrary.class, FakeContinuity.ExpressChannels.class,
                FakeContinuity.NetBus.class})
public class MiShareServiceLyraSendTest {

    /** A send task for a device found over the continuity service opens a transfer channel to it. */
    @Test
    public void sendTaskToContinuityDeviceOpensTransferChannel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LyraShareListenerServiceTest.grantConsentAndPermissions(app);
        // This registers the fake continuity service with the application before MiShareService is
        // built.
        FakeContinuity.installService(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);

        File doc = new File(app.getExternalFilesDir(null), "doc.txt");
        try (FileOutputStream out = new FileOutputStream(doc)) {
            out.write("hello".getBytes());
        }
        MiShareTask task = new MiShareTask();
        task.taskId = "lyra-send-1";
        task.count = 1;
        task.clipData = ClipData.newRawUri("", Uri.fromFile(doc));
        Bundle extras = new Bundle();
        // The connection_lyra flag in the device extras is what this test relies on to route the
        // send; the assert below expects a miLyraShareTransfer channel to did-lyra.
        extras.putBoolean("connection_lyra", true);
        task.device = new RemoteDevice.Builder().setDeviceId("did-lyra").putExtras(extras).build();
        Intent send = new Intent("com.miui.mishare.action.SEND_TASK").putExtra("task", task);
        // Calling create and then startCommand delivers the SEND_TASK intent the way Android
        // would; the work it triggers is observed only through FakeContinuity.calls.
        Robolectric.buildService(MiShareService.class, send).create().startCommand(0, 1);

        // The check matches a recorded call of the form "create <deviceId> <channel name>"; if the
        // wait times out, the failure message prints every recorded call.
        assertTrue("transfer channel to the device: " + FakeContinuity.calls, FakeContinuity.await(() ->
                FakeContinuity.calls.stream().anyMatch(c -> c.startsWith("create did-lyra miLyraShareTransfer"))));
    }

    /** A pad on another account, found by the continuity service through the app's discovery listener, reaches the host's list. */
    @Test
    public void continuityDeviceOnAnotherAccountReachesHostDiscover() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MiShareServiceTest.readyDevice(app);
        // This runs after readyDevice, whose setup declares the continuity component unbindable.
        FakeContinuity.installService(app);
        // the continuity service's answer: it grants global.PERMISSION_MISHARE
        ReflectionHelpers.setStaticField(LyraManager.class, "supportsLyraScan", Boolean.TRUE);
        ServiceController<MiShareService> controller = MiShareServiceTest.startShareService(app);
        try {
            // The host's view of the service is the real binder, wrapped by the AIDL stub's
            // asInterface.
            IMiShareService service = IMiShareService.Stub.asInterface(controller.get().onBind(new Intent()));
            MiShareServiceTest.HostDiscover discover = new MiShareServiceTest.HostDiscover();
            service.discoverWithIntent(discover, new Intent());
            // Delivering the service starts that discovery queued is the step after which the
            // app's discovery listener is expected to appear on the fake net bus.
            MiShareServiceTest.deliverStarts(app, controller);
            assertTrue("the app registers its discovery listener", FakeContinuity.await(() -> FakeContinuity.NetBus.discovery != null));

            ReflectionHelpers.setStaticField(LyraManager.class, "sMyUidHash", "uid-mine"); // this phone's account
            // The pad's uidHash differs from the sMyUidHash set above, which makes it another
            // account's device; its medium type 2 matches the medium of the data delivered next.
            DeviceInfo pad = new DeviceInfo.Builder().setDeviceId("did-pad").setDeviceName("Other pad")
                    .setDeviceType(2).setUidHash("uid-other").setDiscoveryMediumTypes(2).build();
            // The device is announced first and its data delivered second, both under the same
            // first argument; the assert then waits until the host callback holds did-pad.
            FakeContinuity.NetBus.discovery.onDeviceFound("00270525", pad);
            FakeContinuity.NetBus.discovery.onReceiveData("00270525", "did-pad",
                    new DiscoveryData.Builder().setMediumType(2).setData(new byte[]{1}).build());
            assertTrue("the host hears of the pad: " + discover.found.keySet(),
                    FakeContinuity.await(() -> discover.found.containsKey("did-pad")));
        } finally {
            // Destroying the service and resetting supportsLyraScan to null run in finally, so a
            // failed assert does not leave a live service or the static flag set for later tests.
            controller.destroy();
            ReflectionHelpers.setStaticField(LyraManager.class, "supportsLyraScan", null);
        }
        // This is checked after destroy: no content observer may remain registered on the
        // service-info setting Uri.
        assertTrue("the stopped service leaves the turbo-mode setting unobserved", shadowOf(app.getContentResolver())
                .getContentObservers(SettingsUtils.getServiceInfoSettingUri()).isEmpty());
    }
}
