/*
 * Tests the one-hop tap share service under Robolectric, with FakeContinuity recording channel
 * registrations and creations and replaying the service's callbacks. nfcFound builds the discovery
 * intent that begins a tap session. Before each test, setUp waits until no share job is left
 * running, since the test sandbox is shared; after each test, tearDown cancels the session's task
 * and drains jobs again. The send test registers an app callback on the tap-share binder and
 * checks that the session's task carries what that app supplied. The receive test plays a peer
 * over the server channel (version check, send verify, file offer, file packets, completion) while
 * the transform activity accepts the offer and opens the images. awaitAnimated, fromPeer and
 * PlayedMediaScanner serve that receive path.
 */
package com.miui.mishare.nfcshare.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.google.protobuf.MessageLite;
import com.miui.mishare.IOneHopShareCallback;
import com.miui.mishare.IOneHopShareService;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.activity.OneHopTransformActivity;
import com.miui.mishare.connectivity.OneHopInteraction;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.TapShareBinderTest;
import com.miui.mishare.connectivity.TapShareDevice;
import com.miui.mishare.file.FileDirs;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.file.ThumbInfo;
import com.miui.mishare.message.proto.FileSendCompleteOuterClass.FileSendComplete;
import com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest;
import com.miui.mishare.message.proto.FileSendRequestRespone.FileSendRequestResponse;
import com.miui.mishare.message.proto.PreCheckMsgRequestOuterClass.PreCheckMsgRequest;
import com.miui.mishare.message.proto.PreCheckMsgResonse.PreCheckMsgResponse;
import com.miui.mishare.message.proto.SendVerifyRequestOuterClass.SendVerifyRequest;
import com.miui.mishare.message.proto.SendVerifyResponseOuterClass.SendVerifyResponse;
import com.miui.mishare.tap.TapRecvData;
import com.miui.mishare.tap.TapSendData;
import com.miui.mishare.tapshare.ITapShareService;
import com.xiaomi.continuity.FakeContinuity;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ConfirmInfoV2;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.netbus.DeviceInfo;

import app.onehop.OneHopTask;
import app.onehop2.OneHopMessage;
import app.task.ShareTaskState;
import app.task.TaskManager;
import mishare.transfer2.ProtocolCodec;
import nfc.task.NfcShareTaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A tap on a peer phone, reported by the continuity service, sends what the app supplies. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.xiaomi.continuity.channel", "com.xiaomi.miexpress"},
        shadows = {FakeContinuity.class, FakeContinuity.NoNativeLibrary.class})
public class OneHopShareServiceTest {
    // The one Robolectric application, used by every setup step and both tests.
    private final Application app = RuntimeEnvironment.getApplication();

    /** The continuity service's discovery event: a phone came into NFC range. */
    static Intent nfcFound(Application app, String peerDid) {
        // The peer's DeviceInfo travels as a parcelable extra. setClassName targets
        // OneHopShareService directly, so the same intent works both with buildService and with
        // withIntent on an existing controller.
        DeviceInfo peer = new DeviceInfo.Builder().setDeviceId(peerDid).setDeviceName("Peer phone")
                .setDeviceType(1).setDiscoveryMediumTypes(8).build();
        return new Intent("com.xiaomi.continuity.action.NETBUS_DISC_DEVICE_FOUND")
                .setClassName(app, OneHopShareService.class.getName())
                .putExtra("com.xiaomi.continuity.NETBUS_DISC_SERVICE_ID", "00370E2E")
                .putExtra("com.xiaomi.continuity.NETBUS_DISC_DEVICE_INFO", peer);
    }

    /** Lets jobs still running (this class's or an earlier test's) reach their timeouts and end. */
    static boolean drainJobs() throws InterruptedException {
        // Only job types 0 and 1 are counted. Each poll advances the main looper's clock by one
        // second and runs what falls due, so a job waiting on an N-second timeout ends within
        // about N polls. The wait gives up after roughly 1000 polls.
        NfcShareTaskManager jobs = NfcShareTaskManager.getInstance();
        return FakeContinuity.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return jobs.countJobsOfType(0) + jobs.countJobsOfType(1) == 0;
        });
    }

    @Before
    public void setUp() throws InterruptedException {
        // Fails at once rather than run a test against a session that is still busy.
        assertTrue("a share job left running by an earlier test keeps this phone busy", drainJobs());
        TapShareDevice.setUp(app);
        // the continuity service is reached through its channel client (FakeContinuity); its
        // service-manager binding is absent on this machine and fails at once
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.xiaomi.mi_connect_service",
                "com.xiaomi.continuity.ContinuityServiceManagerService"));
        // the glow shader runs in the app's own UI service: binds to it reach its real binder
        UiService ui = Robolectric.buildService(UiService.class).create().get();
        // onBind on the created UiService returns its real binder, so any bindService with an
        // intent equal to toUi is served in-process by that instance.
        Intent toUi = new Intent(app, UiService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                toUi, new ComponentName(app, UiService.class), ui.onBind(toUi));
    }

    @After
    public void tearDown() throws InterruptedException {
        // end the tap's job as a cancel does, so the next test starts with no job running
        OneHopInteraction.getInstance().cancelTask();
        drainJobs();
        // The interaction's state is cleared only after the drain, once the cancelled task's job
        // has had the chance to end; ShadowBinder.reset then drops the calling uid that a test may
        // have set.
        OneHopInteraction.getInstance().clearState();
        ShadowBinder.reset();
        TapShareDevice.tearDown();
    }

    @Test
    public void tapAsksTheRegisteredAppForItsDataAndQueuesItForThePeer() throws Exception {
        ITapShareService tapShare = TapShareBinderTest.bindTapShare();
        TapShareBinderTest.AppCallback notes = new TapShareBinderTest.AppCallback(2);
        // Sets the uid that the following binder call appears to come from, before the notes
        // package registers its send callback.
        ShadowBinder.setCallingUid(1000);
        tapShare.registerTapShareSendCallback(notes, "com.miui.notes");

        // A start with the discovery intent is what begins the tap session; the next two asserts
        // check that it runs in the foreground and that the session is active.
        ServiceController<OneHopShareService> controller =
                Robolectric.buildService(OneHopShareService.class, nfcFound(app, "did-90")).create().startCommand(0, 1);
        assertNotNull("runs in the foreground", shadowOf(controller.get()).getLastForegroundNotification());
        assertTrue(OneHopInteraction.getInstance().isSessionActive());

        // AppCallback records each call by name, so a call beginning with "sendV2" shows that the
        // service asked the registered app for its data.
        assertTrue("the app is asked for what to send",
                FakeContinuity.await(() -> notes.calls.stream().anyMatch(call -> call.startsWith("sendV2"))));
        // The app answers with a text and a bean. The task's package is then checked against the
        // registered notes package, and the bean's first argument against the task's action.
        tapShare.sendByString("shopping list", TapShareBinderTest.bean("note", "Note"));
        // The session is a private field, read by reflection; its current task id locates the
        // ShareTaskState in the TaskManager.
        OneHopTask session = ReflectionHelpers.getField(OneHopInteraction.getInstance(), "session");
        ShareTaskState task = TaskManager.getInstance().findTask(session.currentTaskId());
        assertEquals("the text is the task's one item", 1, task.getStatus().count);
        assertEquals("com.miui.notes", task.sendData.getPackageName());
        assertEquals("note", task.sendData.getAction());
    }

    /** The transform screen's side of the one-hop binder. */
    static class UiCallback extends IOneHopShareCallback.Stub {
        /**
         * Binder callbacks may arrive off the test thread while the test reads the list, hence
         * copy-on-write.
         */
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

    /** A peer's tap offers two images; the card asks, the user accepts, both are saved and opened. */
    @Test
    @Config(shadows = PlayedMediaScanner.class)
    public void tapReceiveCardAcceptsSavesAndOpensBothImages() throws Exception {
        ComponentName gallery = new ComponentName("com.miui.gallery", "com.miui.gallery.Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, view);
        NfcShareServiceTest.playDeviceService(app);
        // the user is on the home screen when the peer taps
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.miui.home", "com.miui.home.launcher.Launcher");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(home));

        // The service is only created, not started, so its binder can be tried before any session
        // exists.
        ServiceController<OneHopShareService> controller = Robolectric.buildService(OneHopShareService.class).create();
        Intent bind = new Intent().setClassName(app, OneHopShareService.class.getName());
        // onBind is called directly; Stub.asInterface on a binder from the same process returns
        // the local object, so the calls below run without IPC.
        IBinder binder = controller.get().onBind(bind);
        IOneHopShareService screen = IOneHopShareService.Stub.asInterface(binder);
        UiCallback early = new UiCallback();
        screen.registerCallback(early);
        // With no session, registering makes the service call onFinish(true) at once, which tells
        // the screen to close.
        assertEquals("no session yet: the screen closes", "[finish true]", early.calls.toString());
        // Unregistered so that this callback records nothing from the session that follows.
        screen.unregisterCallback(early);
        // From here on, binds to the service's intent, such as those from the transform activity,
        // receive this same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, OneHopShareService.class), binder);
        // withIntent replaces the controller's intent, and the second start (start id 2) begins
        // the session on the already created service.
        controller.withIntent(nfcFound(app, "did-90")).startCommand(0, 2);
        // FakeContinuity keys server listeners by service name alone, so this waits until the
        // service has registered to receive the peer's channel.
        assertTrue("this side listens for the peer's channel", FakeContinuity.await(() ->
                FakeContinuity.servers.containsKey("miOneHopShareBasic")));

        // the peer opens the channel, answers the version check as the app's own handshake does and offers two images
        ServiceName name = new ServiceName.Builder().setPackageName(app.getPackageName()).setName("miOneHopShareBasic").build();
        // The confirm is delivered before the create, the order in which the listener receives
        // them in this test.
        FakeContinuity.toServer("miOneHopShareBasic", l -> l.onChannelConfirmV2("did-90", name, 100,
                new ConfirmInfoV2(3, "", app.getPackageName(), "", 1, 2, "", new byte[0])));
        Channel peer = NfcShareServiceTest.peerChannel("did-90", received);
        FakeContinuity.toServer("miOneHopShareBasic", l -> l.onChannelCreateSuccess(peer));
        assertTrue(FakeContinuity.await(() -> received.stream().anyMatch(m -> m instanceof PreCheckMsgRequest)));
        PreCheckMsgRequest check = (PreCheckMsgRequest) received.stream().filter(m -> m instanceof PreCheckMsgRequest).findFirst().get();
        // The answer is built by the app's own OneHopMessage from the request's content,
        // serialised to JSON and sent with the request's id, so the version check sees a matching
        // response.
        fromPeer(peer, PreCheckMsgResponse.newBuilder().setRequestId(check.getRequestId()).setContent(OneHopMessage
                .createResponse(app, OneHopMessage.fromRequest(check.getContent())).toJson(true).toString()).build());
        // The peer asks to send with request id -1 and task id "peer-task"; the wait below passes
        // only on a SendVerifyResponse with reject reason 0.
        fromPeer(peer, SendVerifyRequest.newBuilder().setRequestId(-1).setTaskId("peer-task").build());
        assertTrue("the peer's send is accepted", FakeContinuity.await(() -> received.stream().anyMatch(
                m -> m instanceof SendVerifyResponse && ((SendVerifyResponse) m).getRejectReason() == 0)));
        // The two contents are 4 and 12 bytes long, and each offered size is set from its own
        // array, so offer and packets agree.
        byte[][] contents = {{1, 2, 3, 4}, "second image".getBytes()};
        FileSendRequest.Builder offer = FileSendRequest.newBuilder().setRequestId(0).setPkgName("com.miui.gallery");
        for (int i = 0; i < 2; i++) {
            // Each file's id ("f0", "f1") ties a later file packet to this entry, and its name
            // (image0.jpg, image1.jpg) is the name the saved file is checked under.
            offer.addFileInfo(FileSendRequest.FileInfo.newBuilder().setId("f" + i).setName("image" + i + ".jpg")
                    .setMimeType("image/jpeg").setSize(contents[i].length));
        }
        fromPeer(peer, offer.build());

        // The file offer, arriving while the launcher is on top, starts the receive card, which is
        // taken from the started activities and built for real.
        assertTrue("the receive card is started", FakeContinuity.await(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent card = shadowOf(app).getNextStartedActivity();
        assertEquals(OneHopTransformActivity.class.getName(), card.getComponent().getClassName());
        OneHopTransformActivity activity = Robolectric.buildActivity(OneHopTransformActivity.class, card).setup().get();
        // The card's views appear after timed animations, so the wait advances the looper clock
        // with real time instead of just idling.
        assertTrue("the card offers Accept", awaitAnimated(() -> activity.findViewById(R.id.bt_recv_accept) != null
                && activity.findViewById(R.id.bt_recv_accept).getVisibility() == View.VISIBLE));
        // The click must make this side answer the offer with reject reason 0, which the peer
        // proxy records.
        activity.findViewById(R.id.bt_recv_accept).performClick();
        assertTrue("the card accepts", awaitAnimated(() -> received.stream().anyMatch(
                m -> m instanceof FileSendRequestResponse && ((FileSendRequestResponse) m).getRejectReason() == 0)));
        assertFalse("the card stays", activity.isFinishing());

        for (int i = 0; i < 2; i++) {
            // Each content is written to a cache file and sent as a file packet under the offered
            // id. The wait then passes once the saved copy is as long as the sent file (4 bytes,
            // then 12).
            File sent = new File(app.getCacheDir(), "peer" + i);
            Files.write(sent.toPath(), contents[i]);
            Packet file = Packet.fromFile(sent, "f" + i);
            FakeContinuity.toServer("miOneHopShareBasic", l -> l.onChannelReceive(peer, file));
            File saved = new File(FileDirs.getReceiveDir(), "image" + i + ".jpg");
            assertTrue("saved: " + saved, awaitAnimated(() -> saved.length() == sent.length()));
            // Sent after the save, this progress update reports the packet as complete, with the
            // transferred count equal to the total.
            FakeContinuity.toServer("miOneHopShareBasic", l -> l.onChannelTransferProgressUpdate(peer, file,
                    new PacketTransferProgress(0, sent.length(), sent.length())));
        }
        // The completion reuses request id 0 from the offer.
        fromPeer(peer, FileSendComplete.newBuilder().setRequestId(0).build());
        assertTrue("the card opens what it received", awaitAnimated(() -> shadowOf(app).peekNextStartedActivity() != null));
        // By the time the card opens the result, its progress view must announce 100 through the
        // progress_description string.
        assertEquals(app.getString(R.string.progress_description, 100), activity.findViewById(R.id.progress_trans).getContentDescription());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("image/jpeg", opened.getType());
        assertEquals("com.miui.gallery", opened.getPackage());
        // These are the content URIs that PlayedMediaScanner handed out, so reading them back
        // returns the saved files' bytes.
        List<Uri> items = opened.getParcelableArrayListExtra("com.miui.gallery.extra.photo_items");
        assertEquals(2, items.size());
        for (int i = 0; i < 2; i++) {
            try (InputStream in = app.getContentResolver().openInputStream(items.get(i))) {
                assertArrayEquals(contents[i], in.readAllBytes());
            }
        }
    }

    /** What the peer received from this side: decoded messages and file contents. */
    private final List<Object> received = new CopyOnWriteArrayList<>();

    /** Runs the main looper on a clock that moves with real time (the card's animations are timed), at most 10 s. */
    private static boolean awaitAnimated(BooleanSupplier condition) throws InterruptedException {
        // The check runs at most 1001 times; each miss advances the looper by 10 ms and sleeps 10
        // ms, about 10 s in total. FakeContinuity.await, by contrast, idles without moving the
        // clock.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 1000) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return true;
    }

    private static void fromPeer(Channel peer, MessageLite message) {
        // The message is encoded with ProtocolCodec into a bytes packet and delivered as a receive
        // on the executor of the miOneHopShareBasic server listener.
        FakeContinuity.toServer("miOneHopShareBasic", l -> l.onChannelReceive(peer, Packet.fromBytes(ProtocolCodec.encode(message))));
    }

    /** The media scanner: each scanned file gets a content URI that reads it back. */
    @Implements(MediaScannerConnection.class)
    public static class PlayedMediaScanner {
        /**
         * Static and never reset, so URI ids keep rising across tests: the first scanned file gets
         * media/1, the next media/2.
         */
        private static int nextId = 1;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Each path gets its own URI and a supplier that opens a fresh stream on each read.
            // The scan's callback is called synchronously, on the caller's thread, before the next
            // path.
            for (String path : paths) {
                Uri uri = Uri.parse("content://media/external/images/media/" + nextId++);
                shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                    try {
                        return new FileInputStream(path);
                    } catch (FileNotFoundException e) {
                        // The supplier cannot throw checked exceptions, so a file that has
                        // vanished surfaces as an IllegalStateException when the URI is read.
                        throw new IllegalStateException(e);
                    }
                });
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
