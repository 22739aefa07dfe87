package com.miui.mishare.nfcshare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import java.time.Duration;
import android.os.Looper;
import android.content.ComponentName;
import android.content.Intent;

import com.miui.mishare.IOneHopShareCallback;
import com.miui.mishare.IOneHopShareService;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.OneHopInteraction;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.file.ThumbInfo;
import com.miui.mishare.tap.TapRecvData;
import com.miui.mishare.tap.TapSendData;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import app.onehop.OneHopTask;
import nfc.task.NfcShareTaskManager;
import app.task.ShareTaskState;
import app.task.TaskManager;
import com.miui.mishare.connectivity.TapShareBinderTest;
import com.miui.mishare.connectivity.TapShareDevice;
import com.miui.mishare.tapshare.ITapShareService;
import com.xiaomi.continuity.FakeContinuity;
import com.xiaomi.continuity.netbus.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

/** J10/J12: a tap on a peer phone, reported by the continuity service, sends what the app supplies. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.xiaomi.continuity.channel", "com.xiaomi.miexpress"},
        shadows = {FakeContinuity.class, FakeContinuity.NoNativeLibrary.class})
public class OneHopShareServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The continuity service's discovery event: a phone came into NFC range. */
    static Intent nfcFound(Application app, String peerDid) {
        DeviceInfo peer = new DeviceInfo.Builder().setDeviceId(peerDid).setDeviceName("Peer phone")
                .setDeviceType(1).setDiscoveryMediumTypes(8).build();
        return new Intent("com.xiaomi.continuity.action.NETBUS_DISC_DEVICE_FOUND")
                .setClassName(app, OneHopShareService.class.getName())
                .putExtra("com.xiaomi.continuity.NETBUS_DISC_SERVICE_ID", "00370E2E")
                .putExtra("com.xiaomi.continuity.NETBUS_DISC_DEVICE_INFO", peer);
    }

    /** Lets jobs still running (this class's or an earlier test's) reach their timeouts and end. */
    static boolean drainJobs() throws InterruptedException {
        NfcShareTaskManager jobs = NfcShareTaskManager.getInstance();
        return FakeContinuity.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return jobs.countJobsOfType(0) + jobs.countJobsOfType(1) == 0;
        });
    }

    @Before
    public void setUp() throws InterruptedException {
        assertTrue("a share job left running by an earlier test keeps this phone busy", drainJobs());
        TapShareDevice.setUp(app);
        // the continuity service is reached through its channel client (FakeContinuity); its
        // service-manager binding is absent on this machine and fails at once
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.xiaomi.mi_connect_service",
                "com.xiaomi.continuity.ContinuityServiceManagerService"));
        // the glow shader runs in the app's own UI service: binds to it reach its real binder
        UiService ui = Robolectric.buildService(UiService.class).create().get();
        Intent toUi = new Intent(app, UiService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                toUi, new ComponentName(app, UiService.class), ui.onBind(toUi));
    }

    @After
    public void tearDown() throws InterruptedException {
        // end the tap's job as a cancel does, so the next test starts with no job running
        OneHopInteraction.getInstance().cancelTask();
        drainJobs();
        OneHopInteraction.getInstance().clearState();
        ShadowBinder.reset();
        TapShareDevice.tearDown();
    }

    @Test
    public void tapAsksTheRegisteredAppForItsDataAndQueuesItForThePeer() throws Exception {
        ITapShareService tapShare = TapShareBinderTest.bindTapShare();
        TapShareBinderTest.AppCallback notes = new TapShareBinderTest.AppCallback(2);
        ShadowBinder.setCallingUid(1000);
        tapShare.registerTapShareSendCallback(notes, "com.miui.notes");

        ServiceController<OneHopShareService> controller =
                Robolectric.buildService(OneHopShareService.class, nfcFound(app, "did-90")).create().startCommand(0, 1);
        assertNotNull("runs in the foreground", shadowOf(controller.get()).getLastForegroundNotification());
        assertTrue(OneHopInteraction.getInstance().isSessionActive());

        assertTrue("the app is asked for what to send",
                FakeContinuity.await(() -> notes.calls.stream().anyMatch(call -> call.startsWith("sendV2"))));
        tapShare.sendByString("shopping list", TapShareBinderTest.bean("note", "Note"));
        OneHopTask session = ReflectionHelpers.getField(OneHopInteraction.getInstance(), "session");
        ShareTaskState task = TaskManager.getInstance().findTask(session.currentTaskId());
        assertEquals("the text is the task's one item", 1, task.getStatus().count);
        assertEquals("com.miui.notes", task.sendData.getPackageName());
        assertEquals("note", task.sendData.getAction());
    }

    /** The transform screen's side of the one-hop binder. */
    static class UiCallback extends IOneHopShareCallback.Stub {
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override public void onBackgroundWait() { calls.add("backgroundWait"); }
        @Override public void onConnected(RemoteDevice device, boolean client) { calls.add("connected"); }
        @Override public void onFail(int type, int code, boolean inner, int reason) { calls.add("fail " + type + " " + reason); }
        @Override public void onFinish(boolean closed) { calls.add("finish " + closed); }
        @Override public void onReceiveFile(List<FileInfo> files, long size, List<ThumbInfo> thumbs, TapRecvData data, boolean closed) { calls.add("receiveFile"); }
        @Override public void onReceiveFileSuccess(TapRecvData data) { calls.add("received"); }
        @Override public void onReceiveProgress(String id, String name, long p, long t, long fp, long ft) { calls.add("progress"); }
        @Override public void onSendFileInfoReady(long size, List<FileInfo> files, TapSendData data) { calls.add("sendInfo"); }
        @Override public void onSendFileSuccess() { calls.add("sent"); }
        @Override public void onSendFileVerified(int result) { calls.add("verified"); }
        @Override public void onSendProgress(long sent, long total) { calls.add("sendProgress"); }
        @Override public void onSendThumbsReady(boolean a, boolean b, List<ThumbInfo> thumbs) { calls.add("thumbs"); }
        @Override public void onSessionChanged(int a, int b) { calls.add("session"); }
        @Override public void onShowWaitingAp() { calls.add("waitingAp"); }
        @Override public void onUiCancel() { calls.add("uiCancel"); }
    }

    @Test
    public void tapWithNothingToSendReceivesAndTheScreenFollowsTheSession() throws Exception {
        ServiceController<OneHopShareService> controller = Robolectric.buildService(OneHopShareService.class).create();
        IOneHopShareService screen = IOneHopShareService.Stub.asInterface(controller.get().onBind(new Intent()));
        UiCallback early = new UiCallback();
        screen.registerCallback(early);
        assertEquals("no session yet: the screen closes", "[finish true]", early.calls.toString());

        controller.withIntent(nfcFound(app, "did-90")).startCommand(0, 2);
        OneHopTask session = ReflectionHelpers.getField(OneHopInteraction.getInstance(), "session");
        assertNotNull(session);
        assertFalse("nothing registered to send: this side receives",
                TaskManager.getInstance().findTask(session.currentTaskId()).getStatus().isSend());
        UiCallback ui = new UiCallback();
        screen.registerCallback(ui);
        screen.onUserConfirm(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the screen stays with the session", ui.calls.contains("finish true"));
        assertTrue("this side listens for the peer's channel", FakeContinuity.await(() ->
                FakeContinuity.calls.stream().anyMatch(call -> call.startsWith("register miOneHopShare"))));
        // the screen closes as it does when it finishes
        screen.unregisterCallback(ui);
        screen.unregisterCallback(early);
    }
}
