/*
 * Tests MiShareService end to end under Robolectric, with the in-app radio replaced by FakeRadio,
 * an IConnectivity stub that records each call and keeps the discovery callback. readyDevice
 * prepares permissions, consent, Wi-Fi, Bluetooth and the radio bind. startShareService creates
 * the service, adds it to RUNNING and makes its binder answer explicit binds, and the @After
 * method destroys every service in that list. Tests act as a host through the service's AIDL
 * binder, hand the service the starts the app queued (via deliverStarts or nextStart), and report
 * nearby phones through FakeRadio. The helpers and callback classes have public or package access
 * so MiShareServiceLyraSendTest can reuse the same setup.
 */
package com.miui.mishare.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.miui.mishare.AdvertisingConfig;
import com.miui.mishare.ConnectionConfig;
import com.miui.mishare.DiscoveryConfig;
import com.miui.mishare.FileTransferConfig;
import com.miui.mishare.IAdvertisingCallback;
import com.miui.mishare.IConnectionCallback;
import com.miui.mishare.IConnectivity;
import com.miui.mishare.IDiscoveryCallback;
import com.miui.mishare.IFileTransferCallback;
import com.miui.mishare.IMiShareDiscoverCallback;
import com.miui.mishare.IMiShareService;
import com.miui.mishare.IMiShareStateListener;
import com.miui.mishare.IMiShareTaskStateListener;
import com.miui.mishare.IThumbnailCallback2;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.activity.TransActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.device.DiscoveredDevice;
import app.task.TaskManager;

@RunWith(RobolectricTestRunner.class)
public class MiShareServiceTest {

    /**
     * Plays the in-app radio service (BLE/Wi-Fi, absent here) behind the app's explicit bind: it
     * keeps the discovery callback so the test can report a nearby phone, and records the calls.
     */
    public static class FakeRadio extends IConnectivity.Stub {
        /**
         * The test thread reads this field in await while the app sets it through startDiscovery
         * on its own call path; it stays null until discovery starts, and reportPhone needs it to
         * be non-null.
         */
        public volatile IDiscoveryCallback discovery;
        /**
         * The list is copy-on-write so tests can call contains or iterate over it while calls are
         * still being appended.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();

        /**
         * Only startDiscovery keeps its callback: a later call replaces it, and stopDiscovery
         * leaves the stored callback in place.
         */
        @Override public void startDiscovery(DiscoveryConfig config, IDiscoveryCallback callback) { discovery = callback; calls.add("startDiscovery"); }
        @Override public void stopDiscovery(IDiscoveryCallback callback) { calls.add("stopDiscovery"); }
        @Override public void startAdvertising(AdvertisingConfig config, IAdvertisingCallback callback) { calls.add("startAdvertising"); }
        @Override public void stopAdvertising(IAdvertisingCallback callback) { calls.add("stopAdvertising"); }
        /**
         * Entries are plain strings such as "connect peer-2", and tests compare them literally, so
         * changing the format here breaks those checks.
         */
        @Override public void connect(String device, ConnectionConfig config, IConnectionCallback callback) { calls.add("connect " + device); }
        @Override public void acceptConnection(String device, IConnectionCallback callback) { calls.add("accept " + device); }
        @Override public void disconnect(String device) { calls.add("disconnect " + device); }
        @Override public void authorize(String device) { calls.add("authorize " + device); }
        @Override public void sendFile(String device, String taskId, IFileTransferCallback callback, FileTransferConfig config) { calls.add("sendFile " + device + " " + taskId); }
        @Override public void receiveFile(String device, String taskId, int count, IFileTransferCallback callback) { calls.add("receiveFile " + taskId); }
        @Override public void getThumbnail(String taskId, IThumbnailCallback2 callback) { calls.add("getThumbnail " + taskId); }
        @Override public void cancel(String device, String taskId) { calls.add("cancel " + device + " " + taskId); }
        @Override public void cleanUp() { calls.add("cleanUp"); }

        /** A nearby phone as this radio reports it. */
        public void reportPhone(String id) throws Exception {
            // The default manufacturer code 30 is the value the launcher test expects to pass its
            // own-brand filter.
            reportPhone(id, 30);
        }

        /** A nearby phone whose advert carries this manufacturer code. */
        public void reportPhone(String id, int manufacturer) throws Exception {
            Bundle extras = new Bundle();
            extras.putInt("mc", manufacturer);
            extras.putString("nickname", "Peer phone");
            extras.putInt("sgnt", 1); // reached over BLE-guided Wi-Fi
            // This throws NullPointerException if discovery has not started, so callers first wait
            // until radio.discovery is set.
            discovery.onDeviceChanged(new RemoteDevice.Builder().setDeviceId(id).putExtras(extras).build());
        }
    }

    /**
     * Grants what the app asks for, records consent as the consent screen does, turns Wi-Fi and
     * Bluetooth on, and answers the app's bind to its radio service with a FakeRadio.
     */
    public static FakeRadio readyDevice(Application app) {
        shadowOf(app).grantPermissions("com.miui.mishare.PERMISSION.ALL",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE",
                "android.permission.BLUETOOTH_SCAN", "android.permission.NEARBY_WIFI_DEVICES",
                "android.permission.POST_NOTIFICATIONS");
        SettingsUtils.setCtaAgreed(app);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The vendor continuity service is not installed: its bind fails, as on other phones.
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.xiaomi.mi_connect_service",
                "com.xiaomi.continuity.ContinuityServiceManagerService"));
        // Each test is a fresh process: forget the radio client a previous test bound.
        ReflectionHelpers.setStaticField(com.miui.mishare.Connectivity.class, "instance", null);
        FakeRadio radio = new FakeRadio();
        // The stub answers the bind to ConnectivityService by class name, so the app's
        // Connectivity client receives this stub instead of the real service.
        answerBind(app, ConnectivityService.class.getName(), radio);
        return radio;
    }

    /** Answers the app's explicit bind (package + class, no action) to this service with binder. */
    static void answerBind(Application app, String service, IBinder binder) {
        // The package is fixed as com.miui.mishare.connectivity; the shadow answers only a bind
        // whose intent names this exact component.
        ComponentName component = new ComponentName("com.miui.mishare.connectivity", service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, binder);
    }

    private static final List<ServiceController<MiShareService>> RUNNING = new CopyOnWriteArrayList<>();

    /** Creates the share service and lets explicit binds to it reach its real binder. */
    public static ServiceController<MiShareService> startShareService(Application app) {
        ServiceController<MiShareService> controller = Robolectric.buildService(MiShareService.class).create();
        // The service is recorded before anything else can fail, so the @After still destroys it
        // if a later setup step throws.
        RUNNING.add(controller);
        // The service's own binder answers explicit binds to MiShareService, so the app's internal
        // binds reach the same instance the test drives.
        answerBind(app, MiShareService.class.getName(), controller.get().onBind(new Intent()));
        // Idling runs the main-thread work that create posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Ends the share services a test started, so their listeners leave the process singletons. */
    @After
    public void stopShareServices() {
        for (ServiceController<MiShareService> controller : RUNNING) {
            controller.destroy();
        }
        // The list is static and outlives each test, so it is cleared for the next test to start
        // empty.
        RUNNING.clear();
    }

    /** Delivers the service starts the app made to the share service, as Android would. */
    public static void deliverStarts(Application app, ServiceController<MiShareService> controller) {
        // Idling first makes starts posted to the main looper land in the started-service queue
        // before it is drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // The queue is drained one intent at a time. Only starts aimed at MiShareService reach the
        // controller, and the rest are discarded. Each pass idles, so starts caused by a delivered
        // start are drained in the same loop.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && MiShareService.class.getName().equals(started.getComponent().getClassName())) {
                controller.withIntent(started).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final idle runs the work posted by the last delivered start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first service start since the last call with this action; others are passed over. */
    public static Intent nextStart(Application app, String action) {
        Intent started;
        // This consumes the queue: non-matching starts are removed and lost to later nextStart or
        // deliverStarts calls, and null means no start with this action was queued.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }

    /** Idles the main looper until the condition holds, at most 10 s. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before the deadline, so false means it never held within 10 s;
        // each failed test is followed by an idle and a 10 ms sleep.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep lets work on other threads, such as binder calls into the stubs, run
            // between idles.
            Thread.sleep(10);
        }
        return true;
    }

    /** The host app's discover callback: records the ids it is told about. */
    static class HostDiscover extends IMiShareDiscoverCallback.Stub {
        /**
         * A concurrent map is used because callbacks may arrive while await polls from the test
         * thread; a lost id is removed, so found holds only devices not yet reported lost.
         */
        final Map<String, RemoteDevice> found = new ConcurrentHashMap<>();
        @Override public void onDeviceUpdated(RemoteDevice device) { found.put(device.getDeviceId(), device); }
        @Override public void onDeviceLost(String id) { found.remove(id); }
    }

    static class HostState extends IMiShareStateListener.Stub {
        /**
         * States are kept in arrival order, repeats included.
         */
        final List<Integer> states = new CopyOnWriteArrayList<>();
        @Override public void onStateChanged(int state) { states.add(state); }
    }

    @Test
    public void hostBindsDiscoversAndSendsThroughTransActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeRadio radio = readyDevice(app);
        ServiceController<MiShareService> controller = startShareService(app);
        IMiShareService service = IMiShareService.Stub.asInterface(controller.get().onBind(new Intent()));

        HostState state = new HostState();
        service.registerStateListener(state);
        // Before discovery the service reports state 3; once a phone is found, the state listener
        // is expected to have received 4.
        assertEquals(3, service.getState());
        HostDiscover discover = new HostDiscover();
        service.discoverWithIntent(discover, new Intent().putExtra("UI_MISHARE_SUPPORT_APPLE_STYLE", true));
        shadowOf(Looper.getMainLooper()).idle();
        // Discovery makes the app queue service starts, and only after they are delivered does the
        // radio receive startDiscovery.
        deliverStarts(app, controller);
        assertTrue("the radio is asked to discover", await(() -> radio.discovery != null));
        // reportPhone needs radio.discovery, which the await above ensures is set.
        radio.reportPhone("peer-2");
        assertTrue("the host hears of the phone", await(() -> discover.found.containsKey("peer-2")));
        assertTrue(state.states.contains(4));

        MiShareTask task = new MiShareTask();
        task.device = discover.found.get("peer-2");
        // A fresh id from newTaskId lets the asserts below find this task both in the SEND_TASK
        // intent and in TaskManager.
        task.taskId = DiscoveredDevice.newTaskId();
        task.clipData = ClipData.newRawUri("", Uri.parse("content://media/external/images/media/9"));
        task.count = 1;
        // Creating TransActivity with the task is expected to queue a MiShareService start with a
        // SEND_TASK intent that carries the same task.
        Robolectric.buildActivity(TransActivity.class, new Intent()
                .putExtra("task", task).putExtra("using_one_hop", false)).create();
        // nextStart drops the unrelated starts queued before the SEND_TASK one.
        Intent send = nextStart(app, "com.miui.mishare.action.SEND_TASK");
        assertNotNull(send);
        assertEquals(task.taskId, ((MiShareTask) send.getParcelableExtra("task")).taskId);

        controller.withIntent(send).startCommand(0, 2);
        // TaskManager must hold the task as soon as startCommand returns, while the connect to the
        // radio may come later, hence the await.
        assertNotNull("the service keeps the task", TaskManager.getInstance().findTask(task.taskId));
        assertTrue("the radio is asked to connect to the phone",
                await(() -> radio.calls.contains("connect peer-2")));
    }

    /** Discovers a phone through the host binder and sends it one photo with binder send(). */
    static MiShareTask sendingTask(Application app, ServiceController<MiShareService> controller,
            IMiShareService service, FakeRadio radio, String peer) throws Exception {
        HostDiscover discover = new HostDiscover();
        service.discoverWithIntent(discover, new Intent().putExtra("UI_MISHARE_SUPPORT_APPLE_STYLE", true));
        deliverStarts(app, controller);
        assertTrue(await(() -> radio.discovery != null));
        radio.reportPhone(peer);
        assertTrue(await(() -> discover.found.containsKey(peer)));
        MiShareTask task = new MiShareTask();
        task.device = discover.found.get(peer);
        task.taskId = DiscoveredDevice.newTaskId();
        task.clipData = ClipData.newRawUri("", Uri.parse("content://media/external/images/media/5"));
        task.count = 1;
        // Unlike the first test, this send goes through the binder's send(), and deliverStarts
        // then hands the resulting starts to the service.
        service.send(task);
        deliverStarts(app, controller);
        // The helper returns only once the radio has a "connect <peer>" call, so callers start
        // from a task that is already sending.
        assertTrue(await(() -> radio.calls.contains("connect " + peer)));
        return task;
    }

    /**
     * This delivers one cancel-click start with startId 3 and returns the newest dialog; when a
     * tap is ignored, the result is still the previous dialog.
     */
    private static android.app.AlertDialog tapCancel(ServiceController<MiShareService> controller, Intent cancel) {
        controller.withIntent(cancel).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void notificationCancelAsksFirstIgnoresRepeatsAndCancelsOnConfirm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeRadio radio = readyDevice(app);
        ServiceController<MiShareService> controller = startShareService(app);
        IMiShareService service = IMiShareService.Stub.asInterface(controller.get().onBind(new Intent()));
        MiShareTask task = sendingTask(app, controller, service, radio, "peer-3");

        Intent cancel = new Intent("com.miui.mishare.action.NOTIFICATION_CANCEL_CLICK")
                .setClass(app, MiShareService.class).putExtra("task", task);
        android.app.AlertDialog confirm = tapCancel(controller, cancel);
        assertTrue("a confirm dialog is shown", confirm.isShowing());
        // The negative button means "keep sending", so the task must still be in progress
        // afterwards.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue("keep sending leaves the task running",
                TaskManager.getInstance().findTask(task.taskId).getStatus().isInProgress());

        Thread.sleep(700); // the guard lets a tap through 700 ms after the last one
        confirm = tapCancel(controller, cancel);
        // The dialog count is taken after the second confirm is shown; an immediate further tap
        // must not raise it.
        int shown = ShadowDialog.getShownDialogs().size();
        tapCancel(controller, cancel);
        assertEquals("a quick second tap is ignored", shown, ShadowDialog.getShownDialogs().size());

        // Confirming on the dialog from the tap that passed the guard cancels the task, which then
        // disappears from TaskManager.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the task is cancelled and dropped", await(() -> TaskManager.getInstance().findTask(task.taskId) == null));
        boolean failedState = false;
        // The broadcast list is copied before iterating, because the app may still be adding
        // broadcasts.
        for (Intent broadcast : new CopyOnWriteArrayList<>(shadowOf(app).getBroadcastIntents())) {
            // The failed-state broadcast carries the task id under the device_id key, with state
            // 3.
            failedState |= "com.miui.mishare.connectivity.TASK_STATE".equals(broadcast.getAction())
                    && task.taskId.equals(broadcast.getStringExtra("device_id"))
                    && broadcast.getIntExtra("state", 0) == 3;
        }
        assertTrue("the device lists hear the send failed", failedState);
    }

    static class HostTaskListener extends IMiShareTaskStateListener.Stub {
        final List<MiShareTask> idChanges = new CopyOnWriteArrayList<>();
        @Override public void onTaskIdChanged(MiShareTask task) { idChanges.add(task); }
        @Override public void onTaskStateChanged(String taskId, int state) { }
    }

    @Test
    public void sendNotificationOpensProgressOffersCancelAndRetryResends() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeRadio radio = readyDevice(app);
        ServiceController<MiShareService> controller = startShareService(app);
        IMiShareService service = IMiShareService.Stub.asInterface(controller.get().onBind(new Intent()));
        HostTaskListener listener = new HostTaskListener();
        service.registerTaskStateListener(listener);
        MiShareTask task = sendingTask(app, controller, service, radio, "peer-4");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification count is taken after sendingTask returns, and at least one notification
        // must exist by then.
        int shownNotifications = shadowOf(notifications).size();
        assertTrue("the send shows a notification", shownNotifications > 0);

        controller.withIntent(new Intent("com.miui.mishare.action.NOTIFICATION_SEND_CLICK")
                .setClass(app, MiShareService.class).putExtra("task", task)).startCommand(0, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("tapping it shows the progress", ShadowDialog.getLatestDialog().isShowing());

        // Retry arrives as a broadcast, not as a service start; for a phone task, the first
        // onTaskIdChanged must carry the unchanged id, and a new SEND_TASK start must follow.
        app.sendBroadcast(new Intent("com.miui.mishare.action.NOTIFICATION_RETRY").putExtra("task", task));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a phone task keeps its id", task.taskId, listener.idChanges.get(0).taskId);
        Intent resend = nextStart(app, "com.miui.mishare.action.SEND_TASK");
        assertNotNull("retry sends the task again", resend);
        assertEquals(task.taskId, ((MiShareTask) resend.getParcelableExtra("task")).taskId);

        MiShareTask pcTask = new MiShareTask();
        Bundle pc = new Bundle();
        // sgnt 2 marks this device as the PC case for the retry rule asserted below, whereas
        // reportPhone sets 1.
        pc.putInt("sgnt", 2);
        pcTask.device = new RemoteDevice.Builder().setDeviceId("pc-1").putExtras(pc).build();
        pcTask.taskId = DiscoveredDevice.newTaskId();
        pcTask.clipData = task.clipData;
        String oldId = pcTask.taskId;
        app.sendBroadcast(new Intent("com.miui.mishare.action.NOTIFICATION_RETRY").putExtra("task", pcTask));
        shadowOf(Looper.getMainLooper()).idle();
        // The second id change belongs to the PC retry; its id must differ from oldId and must
        // match the task in the next SEND_TASK start.
        String newId = listener.idChanges.get(1).taskId;
        assertTrue("a PC task is retried under a new id", !oldId.equals(newId));
        assertEquals(newId, ((MiShareTask) nextStart(app, "com.miui.mishare.action.SEND_TASK")
                .getParcelableExtra("task")).taskId);

        Intent cancelAction = null;
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            // A notification without actions has a null array, so an empty array is used instead.
            for (Notification.Action action : shown.actions == null ? new Notification.Action[0] : shown.actions) {
                // The intent behind each action is read back through the shadow of its
                // PendingIntent.
                Intent target = shadowOf(action.actionIntent).getSavedIntent();
                if ("com.miui.mishare.action.NOTIFICATION_CANCEL_CLICK".equals(target.getAction())) {
                    cancelAction = target;
                }
            }
        }
        assertNotNull("the send notification offers cancel", cancelAction);
        assertEquals(MiShareService.class.getName(), cancelAction.getComponent().getClassName());
        // The extras class loader is set so the MiShareTask parcelable can be read back out of the
        // saved intent.
        cancelAction.setExtrasClassLoader(MiShareTask.class.getClassLoader());
        assertEquals(task.taskId, ((MiShareTask) cancelAction.getParcelableExtra("task")).taskId);
    }

    @Test
    public void launcherDiscoveryHearsOnlyOwnBrandPhonesAndIsToldAtMostThreeTimes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeRadio radio = readyDevice(app);
        ServiceController<MiShareService> controller = startShareService(app);
        IMiShareService service = IMiShareService.Stub.asInterface(controller.get().onBind(new Intent()));
        Intent fromLauncher = new Intent().putExtra("android.intent.extra.PACKAGE_NAME", "com.miui.home");
        HostDiscover launcher = null;
        // Four discover calls from the launcher package each register a new callback; only the
        // last callback stays in launcher and is checked.
        for (int round = 0; round < 4; round++) {
            launcher = new HostDiscover();
            service.discoverWithIntent(launcher, fromLauncher);
        }
        HostDiscover gallery = new HostDiscover();
        // A host with no package extra is the control case, and it must hear every phone.
        service.discoverWithIntent(gallery, new Intent());
        deliverStarts(app, controller);
        assertTrue(await(() -> radio.discovery != null));

        // Per the asserts below, manufacturer code 30 passes the launcher's filter and 5 does not.
        radio.reportPhone("own-phone", 30);
        radio.reportPhone("other-maker-phone", 5);
        assertTrue("other hosts hear every phone", await(() -> gallery.found.size() == 2));
        assertEquals(java.util.Collections.singleton("own-phone"), launcher.found.keySet());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.scanning_only_xiaomi_device)));
        // There are four launcher discoveries, but only three toasts may be shown in total.
        assertEquals("the launcher hint is shown at most three times", 3, ShadowToast.shownToastCount());
    }

    @Test
    public void invalidAndRepeatedSendsAreNotHandedToTheRadio() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeRadio radio = readyDevice(app);
        ServiceController<MiShareService> controller = startShareService(app);
        IMiShareService service = IMiShareService.Stub.asInterface(controller.get().onBind(new Intent()));
        MiShareTask task = sendingTask(app, controller, service, radio, "peer-5");

        MiShareTask noDevice = new MiShareTask();
        noDevice.taskId = DiscoveredDevice.newTaskId();
        noDevice.clipData = task.clipData;
        // A task without a device makes the trampoline finish without queuing a SEND_TASK start.
        TransActivity trampoline = Robolectric.buildActivity(TransActivity.class,
                new Intent().putExtra("task", noDevice)).create().get();
        assertTrue(trampoline.isFinishing());
        assertNull("a task without a device is dropped", nextStart(app, "com.miui.mishare.action.SEND_TASK"));

        // This re-sends the task that sendingTask already started: the service must show the
        // operate-too-fast toast and must not issue a second connect.
        service.send(task);
        deliverStarts(app, controller);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.operate_too_fast)));
        // Connect calls for peer-5 are counted across every recorded radio call, so exactly one
        // must exist after the repeated send.
        int connects = 0;
        for (String call : radio.calls) {
            connects += call.equals("connect peer-5") ? 1 : 0;
        }
        assertEquals("a task already sending is not sent twice", 1, connects);
    }
}
