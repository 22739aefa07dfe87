/*
 * Runs whole phone↔PC transfers through the share service in Robolectric. The PC's BLE layer is
 * driven by local broadcasts and its HTTP side by loopback sockets. `setUp` routes the radio
 * service bind to an in-process `ConnectivityService`, points the link key and server address at
 * the test's values and starts `MiShareService`. In the host direction, `sendToPc` discovers the
 * PC and starts a send task, and the test then acts as the PC by polling the phone's HTTP API with
 * `get` and `post`. In the receive direction, an `HttpServer` plays the PC's server,
 * `answerPrompt` taps through the notification and dialog, and the test drives Wi-Fi join
 * callbacks by hand. `await` moves the main looper and its clock forward between checks, so queued
 * work and timeouts both make progress.
 */
package com.miui.mishare.connectivity.pc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.mishare.Connectivity;
import com.miui.mishare.IMiShareDiscoverCallback;
import com.miui.mishare.IMiShareService;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.activity.MiShareReceiveActivity;
import com.miui.mishare.connectivity.ConnectivityService;
import com.miui.mishare.connectivity.DiscoverDeviceInfo;
import com.miui.mishare.connectivity.LocalBroadcastManager;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.MiShareServiceTest;
import com.miui.mishare.connectivity.SettingsUtils;
import com.miui.mishare.connectivity.pc.model.WifiApTaskInfo;
import com.miui.mishare.connectivity.pc.send.ShadowFifoPipe;
import com.miui.mishare.file.FileDirs;
import com.sun.net.httpserver.HttpServer;

import app.device.DiscoveredDevice;
import app.task.SwitchStateHelper;
import app.task.TaskManager;
import app.util.ByteUtils;
import dalnoto.HotspotConfig;
import miui.process.ForegroundInfo;
import miui.process.IForegroundInfoListener;
import mishare.transfer.ShareHelper;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Security;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Transfers with a PC, from the share service's entry points. The PC's BLE layer is
 * played by its local broadcasts, the PC by HTTP on 127.0.0.1 (the settings point the phone's and
 * the PC's servers there), Android's radio at its boundary (the hotspot's state broadcast, the
 * joined Wi-Fi network); the app and the played PC each hold the test's link key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {ShadowFifoPipe.class, PcTransferTest.JoinedWifi.class})
public class PcTransferTest {
    // The AES key in hex, which both `setUp`, through the link-key property, and
    // `pcHotspotPassword` use, so the app and the test derive the same password.
    private static final String LINK_KEY = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";
    // The PC's device id as hex text; `Integer.parseInt(PC, 16)` gives 6699, which is the short
    // value used in queries, the hotspot SSID and the password token.
    private static final String PC = "1a2b";
    private Application app;
    private ServiceController<MiShareService> share;
    private IMiShareService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the `Connectivity` singleton so that each test gets a new instance bound in this
        // test's environment.
        ReflectionHelpers.setStaticField(Connectivity.class, "instance", null);
        // Grants every permission the app's manifest requests, so no permission check blocks a
        // transfer path.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(app).grantPermissions("com.miui.mishare.PERMISSION.ALL");
        SettingsUtils.setCtaAgreed(app);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        // Binds to the continuity service component are declared to fail, so code that depends on
        // it takes its unavailable path, which `await` allows time for.
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.xiaomi.mi_connect_service",
                "com.xiaomi.continuity.ContinuityServiceManagerService"));
        ShadowSystemProperties.override(ShareHelper.LINK_KEY_PROPERTY, LINK_KEY);
        // Sends the phone's and the PC's server addresses to loopback, so the test's HTTP client
        // and server talk to the app directly.
        ShadowSystemProperties.override(HotspotConfig.SERVER_ADDRESS_PROPERTY, "127.0.0.1");
        ConnectivityService connectivity = Robolectric.buildService(ConnectivityService.class).create().get();
        ComponentName radio = new ComponentName("com.miui.mishare.connectivity", ConnectivityService.class.getName());
        // Any bind to the radio component returns this in-process `ConnectivityService` binder, so
        // hotspot and Wi-Fi requests go to the shadowed managers.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(radio), radio,
                connectivity.onBind(new Intent()));
        // The share service is started last, after the properties and bind routes it reads are in
        // place.
        share = MiShareServiceTest.startShareService(app);
        service = IMiShareService.Stub.asInterface(share.get().onBind(new Intent()));
    }

    @Test
    public void hostSendsTwoFilesThatThePcPulls() throws Exception {
        // The second file is 70000 zero bytes with one set byte at 12345, so a byte-for-byte
        // comparison catches content that has been dropped or misplaced.
        byte[][] contents = {"first file\n".getBytes(StandardCharsets.UTF_8), new byte[70000]};
        contents[1][12345] = 7;
        File one = new File(app.getCacheDir(), "notes.txt");
        File two = new File(app.getCacheDir(), "photo.jpg");
        Files.write(one.toPath(), contents[0]);
        Files.write(two.toPath(), contents[1]);
        MiShareTask task = sendToPc(one, two);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // The hotspot counts as started once the app has written an AP configuration, and its
        // pre-shared key is expected to be 8 characters long.
        assertTrue("the phone starts its hotspot", await(() -> wifi.getWifiApConfiguration() != null));
        assertEquals(8, wifi.getWifiApConfiguration().preSharedKey.length());
        // Sends the radio's "hotspot enabled" broadcast, which Robolectric never sends on its own,
        // so the send can move past hotspot start-up.
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", WifiManager.WIFI_AP_STATE_ENABLED));

        // the PC, told the task over BLE, pulls it from the phone's server
        String query = "?user=" + Integer.parseInt(PC, 16) + "&task=" + task.taskId;
        // A one-element array lets the `await` lambda keep the last response, since a lambda
        // cannot assign to a local variable.
        String[] list = new String[1];
        // `get` returns null until the phone's server answers 200, so this polls until the task is
        // served.
        assertTrue("the phone serves the task", await(() -> (list[0] = get("/api/1.0/fileinfo" + query)) != null));
        JSONArray files = new JSONObject(list[0]).getJSONArray("data");
        assertEquals(2, files.length());
        for (int i = 0; i < 2; i++) {
            JSONObject file = files.getJSONObject(i);
            // Each file is fetched by the id listed in fileinfo, and fileinfo's order must match
            // `contents` for the name-labelled comparison to hold.
            byte[] got = read(open("/api/1.0/file" + query + "&id=" + file.getString("id")).getInputStream());
            assertArrayEquals(file.getString("name"), contents[i], got);
            // Returns the MD5 of the received bytes; status 0 is the phone accepting it.
            assertEquals(0, new JSONObject(post("/api/1.0/fileverify" + query, "{\"data\":{\"id\":\""
                    + file.getString("id") + "\",\"md5\":\"" + md5(got) + "\"}}")).getInt("status"));
            // Reports the file as fully transferred, with cur equal to total, before moving to the
            // next one.
            post("/api/1.0/report" + query, "{\"data\":{\"id\":\"" + file.getString("id") + "\",\"code\":4,\"cur\":"
                    + got.length + ",\"total\":" + got.length + "}}");
        }
        assertEquals(0, new JSONObject(post("/api/1.0/taskcomplete" + query, "{\"status\":0}")).getInt("status"));
        // The broadcast list is copied before streaming because app threads may still be adding
        // broadcasts; success is the task-state broadcast with this task id and state 4, the same
        // code the report posts sent.
        assertTrue("the device list hears the task succeeded", await(() -> new CopyOnWriteArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .anyMatch(sent -> "com.miui.mishare.connectivity.TASK_STATE".equals(sent.getAction())
                        && task.taskId.equals(sent.getStringExtra("device_id")) && sent.getIntExtra("state", 0) == 4)));
    }

    @Test
    public void hotspotThatNeverComesUpGivesBackTheUsersHotspotSettings() throws Exception {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "Home hotspot";
        // The user's own hotspot configuration, which the app must give back after its start-up
        // fails.
        wifi.setWifiApConfiguration(home);
        File one = new File(app.getCacheDir(), "notes.txt");
        Files.write(one.toPath(), "first file\n".getBytes(StandardCharsets.UTF_8));
        sendToPc(one);
        // The app has put its own configuration in place of the user's, which shows it tried to
        // start the hotspot.
        assertTrue("the phone starts its hotspot", await(() -> !"Home hotspot".equals(wifi.getWifiApConfiguration().SSID)));

        // the radio never reports the hotspot up: the start times out and the user's settings come back
        assertTrue("the user's hotspot settings are back", await(() -> "Home hotspot".equals(wifi.getWifiApConfiguration().SSID)));
    }

    @Test
    public void pcSendsTwoFilesTheUserAcceptsAndAMissionTheUserDeclines() throws Exception {
        // As on Android, the default key store type is BKS (the app's PC trust store is one).
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        Security.setProperty("keystore.type", "BKS");
        // Registers free space for external storage, so the receive side finds room for the
        // incoming files.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        byte[][] contents = {"report draft\n".getBytes(StandardCharsets.UTF_8), new byte[50000]};
        contents[1][4321] = 9;
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, and the property below passes that port to
        // the app.
        HttpServer pc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pc.createContext("/api/1.0/", exchange -> {
            String action = exchange.getRequestURI().getPath().substring("/api/1.0/".length());
            String query = exchange.getRequestURI().getQuery();
            // The phone's user id changes on each run, so it is removed from the recorded request
            // to allow exact matches such as `taskcomplete?task=301`.
            requests.add(action + "?" + query.replaceFirst("user=\\d+&", "")); // user: the phone's random short id
            // Every other action, report and fileverify included, gets status 0 with an empty data
            // array; taskcomplete gets a data object instead.
            byte[] answer = ("{\"status\":0,\"data\":" + (action.equals("taskcomplete") ? "{\"action\":0}" : "[]") + "}").getBytes(StandardCharsets.UTF_8);
            if (action.equals("fileinfo")) {
                answer = ("{\"status\":0,\"data\":[{\"id\":\"f1\",\"name\":\"report.txt\",\"size\":" + contents[0].length
                        + ",\"type\":0},{\"id\":\"f2\",\"name\":\"scan.pdf\",\"size\":" + contents[1].length + ",\"type\":0}]}").getBytes(StandardCharsets.UTF_8);
            } else if (action.equals("file")) {
                // Files are served by the id at the end of the query: `id=f1` maps to index 0 and
                // any other id to index 1.
                answer = contents[query.endsWith("id=f1") ? 0 : 1];
            }
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        pc.start();
        ShadowSystemProperties.override(ShareHelper.PC_SERVER_PROPERTY, "http://127.0.0.1:" + pc.getAddress().getPort());

        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true); // prompts go to notifications
        SwitchStateHelper.broadcastSwitchState(2); // receive from everyone
        // Delivers the share service's pending start commands, so that it is ready to receive
        // before the BLE mission arrives.
        MiShareServiceTest.deliverStarts(app, share);
        WifiApTaskInfo mission = new WifiApTaskInfo(301, 2, 6, "Office PC", 4660);
        // The PC's short value must be set before the SSID and password are built from it.
        mission.setRemoteDeviceId(Integer.parseInt(PC, 16));
        mission.setApSSID(ShareHelper.buildApSsid(mission.getRemoteDeviceId()));
        // The password is built from the mission's own nonce, so it matches
        // `pcHotspotPassword(..., 4660)` only because 4660 was also passed to the constructor.
        mission.setApPWD(ShareHelper.encodeTokenWithString(mission.getRemoteDeviceId(), "Office PC", mission.getNonce()));
        LocalBroadcastManager.getInstance().broadcastPcBleReceiveSenderMission(mission);
        // The title's file count comes from the mission: 2 here, 1 for the declined mission below.
        MiShareReceiveActivity screen = answerPrompt("Office PC… wants to send you 2 files", DialogInterface.BUTTON_POSITIVE);

        // the phone joins the PC's hotspot: the radio lets it in with the password the PC set
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // The join counts as started once the app has enabled a configured network; its id then
        // identifies that configuration.
        assertTrue("the phone joins the PC's hotspot", await(() -> shadowOf(wifi).getLastEnabledNetwork() != null));
        int networkId = shadowOf(wifi).getLastEnabledNetwork().first;
        WifiConfiguration joined = wifi.getConfiguredNetworks().stream().filter(c -> c.networkId == networkId).findFirst().get();
        // Android's `WifiConfiguration` keeps the SSID and the key in double quotes.
        assertEquals("\"ap_mishare_1a2b\"", joined.SSID);
        assertEquals("\"" + pcHotspotPassword(Integer.parseInt(PC, 16), "Office PC", 4660) + "\"", joined.preSharedKey);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setNetworkId(networkId).build());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Makes `JoinedWifi.getCurrentNetwork` return the joined network from now on.
        JoinedWifi.network = ShadowNetwork.newInstance(networkId);
        NetworkCapabilities wifiLink = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifiLink).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(JoinedWifi.network, wifiLink);
        // Network callbacks are called directly, on the test thread, because the shadow does not
        // announce a network when capabilities are set.
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(JoinedWifi.network));
        // Done only when the PC's server saw the task-complete request and the task manager has
        // removed task 301.
        assertTrue("the phone completes the PC's task", await(() -> requests.contains("taskcomplete?task=301")
                && TaskManager.getInstance().findTask("301") == null));
        assertArrayEquals(contents[0], Files.readAllBytes(new File(FileDirs.getReceiveDir(), "report.txt").toPath()));
        assertArrayEquals(contents[1], Files.readAllBytes(new File(FileDirs.getReceiveDir(), "scan.pdf").toPath()));
        // the receive screen shows the result; when the user leaves it, its notification hands on the saved files
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        // The result dialog's first child view shows the receive status text.
        assertEquals("Received", ((TextView) ((ViewGroup) shadowOf(result).getView()).getChildAt(0)).getText().toString());
        ForegroundInfo launcher = new ForegroundInfo();
        launcher.mForegroundPackageName = "com.android.launcher";
        IForegroundInfoListener foreground = ReflectionHelpers.getField(screen, "foregroundListener");
        // The foreground callback is made from a separate thread, as a binder thread would make
        // it.
        Thread binder = new Thread(() -> {
            try {
                foreground.onForegroundInfoChanged(launcher);
            } catch (android.os.RemoteException e) {
                throw new AssertionError(e);
            }
        });
        binder.start();
        binder.join();
        // Right after the call the screen is not finishing, because its work was posted to the
        // main looper and has not run yet.
        assertFalse("the binder thread leaves the screen's views to the main thread", screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        // Only once the main looper has run does a notification appear whose content intent
        // carries both saved paths, in receive order.
        assertArrayEquals(new String[] {new File(FileDirs.getReceiveDir(), "report.txt").getPath(), new File(FileDirs.getReceiveDir(),
                "scan.pdf").getPath()}, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(shown -> shown.contentIntent != null)
                .map(shown -> shadowOf(shown.contentIntent).getSavedIntent().getStringArrayExtra("file_paths"))
                .filter(paths -> paths != null).findFirst().orElse(null));

        // a second mission, which the user declines: it ends and nothing is fetched
        WifiApTaskInfo declined = new WifiApTaskInfo(302, 1, 6, "Office PC", 4661);
        declined.setRemoteDeviceId(mission.getRemoteDeviceId());
        LocalBroadcastManager.getInstance().broadcastPcBleReceiveSenderMission(declined);
        answerPrompt("Office PC… wants to send you 1 file", DialogInterface.BUTTON_NEGATIVE);
        assertTrue("the declined mission ends", await(() -> TaskManager.getInstance().findTask("302") == null));
        // On failure the message lists every request, and none of them may name task 302.
        assertTrue(requests.toString(), requests.stream().noneMatch(request -> request.contains("task=302")));
        pc.stop(0);
    }

    /** The host app finds the PC, which its BLE layer reports, and sends it the files. */
    private MiShareTask sendToPc(File... files) throws Exception {
        // A concurrent map because discovery callbacks may arrive on app threads while `await`
        // polls on the test thread.
        Map<String, RemoteDevice> found = new ConcurrentHashMap<>();
        service.discoverWithIntent(new IMiShareDiscoverCallback.Stub() {
            @Override public void onDeviceUpdated(RemoteDevice device) { found.put(device.getDeviceId(), device); }
            @Override public void onDeviceLost(String id) { }
        }, new Intent());
        // Delivers the start that discovery queued, so the service is scanning before the PC's
        // device update is broadcast.
        MiShareServiceTest.deliverStarts(app, share);
        LocalBroadcastManager.getInstance().broadcastPcBleUpdateDevice(0,
                new DiscoverDeviceInfo.Builder().setDeviceId(PC).setNickName("Office PC").build());
        assertTrue("the host hears of the PC", await(() -> found.containsKey(PC)));
        MiShareTask task = new MiShareTask();
        task.device = found.get(PC);
        task.taskId = DiscoveredDevice.newTaskId();
        // At least one file is required: the first one creates the clip and any further ones are
        // added as items.
        task.clipData = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            task.clipData.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        task.count = files.length;
        // Start id 2 follows the setup start, and the task reaches the service as a parcelable
        // extra.
        share.withIntent(new Intent("com.miui.mishare.action.SEND_TASK").setClass(app, MiShareService.class)
                .putExtra("task", task)).startCommand(0, 2);
        MiShareServiceTest.deliverStarts(app, share);
        return task;
    }

    /** The user opens the receive prompt from its notification and taps a button of the receive screen. */
    private MiShareReceiveActivity answerPrompt(String title, int button) throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification[] prompt = new Notification[1];
        // Waits for a notification whose title matches exactly, and keeps it in the array for use
        // after the lambda.
        assertTrue("the user is asked: " + title, await(() -> (prompt[0] = shadowOf(notifications).getAllNotifications().stream()
                .filter(shown -> title.equals(shown.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElse(null)) != null));
        // Sends the notification's saved intent to the share service, as a tap on it would; start
        // id 3 is arbitrary.
        share.withIntent(shadowOf(prompt[0].contentIntent).getSavedIntent()).startCommand(0, 3);
        // The service responds by starting the receive activity, which is built from the last
        // started intent and set up.
        MiShareReceiveActivity screen = Robolectric.buildActivity(MiShareReceiveActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        return screen;
    }

    /** The PC app's hotspot password: its token encrypted with the link key it shares with the phone. */
    private static String pcHotspotPassword(int shortValue, String name, int nonce) throws Exception {
        // Trace: short 6699 gives 0x2b, 0x1a, nonce 4660 gives 0x34, 0x12, and the arraycopy below
        // writes the first 4 UTF-8 bytes of the name ("Offi") into bytes 4–7; a name shorter than
        // 4 bytes throws.
        byte[] token = {(byte) shortValue, (byte) (shortValue >> 8), (byte) nonce, (byte) (nonce >> 8), 0, 0, 0, 0};
        System.arraycopy(name.getBytes(StandardCharsets.UTF_8), 0, token, 4, 4);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ByteUtils.hexToBytes(LINK_KEY), "AES"),
                new IvParameterSpec(ByteUtils.hexToBytes("02050b11171f292f3b43495361676d7f")));
        // The 8-byte token pads to one 16-byte block, whose Base64 form is 24 characters; the
        // password is the first 8 of them, the same length the host test checks.
        return Base64.getEncoder().encodeToString(aes.doFinal(token)).substring(0, 8);
    }

    /** Wi-Fi's current network, which Robolectric leaves unanswered: the one the radio joined. */
    @Implements(WifiManager.class)
    public static class JoinedWifi extends ShadowWifiManager {
        /**
         * `volatile` because the app may read it on another thread after the test thread sets it;
         * it stays null, as Robolectric would leave it, until a test joins a network.
         */
        static volatile Network network;

        @Implementation
        protected Network getCurrentNetwork() {
            return network;
        }
    }

    /** Lets the app's threads and clock run until the condition holds, at most 30 s (absent services time out). */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so a condition that already holds returns
        // true at once; each round also sleeps 10 ms of real time so app threads can run.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Moves the main looper's clock 50 ms per round, so app timeouts such as the hotspot
            // start-up limit expire within the 30 s of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return true;
    }

    /** The body of a successful GET, else null. */
    private static String get(String path) {
        try {
            // Any connection failure also returns null, so callers can poll before the phone's
            // server is listening.
            HttpURLConnection connection = open(path);
            return connection.getResponseCode() == 200 ? new String(read(connection.getInputStream()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String post(String path, String json) throws IOException {
        HttpURLConnection connection = open(path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Reads the response without checking the status, and `getInputStream` throws for error
        // statuses, so a failed post ends the test with an IOException.
        return new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
    }

    private static HttpURLConnection open(String path) throws IOException {
        // Every request goes to the loopback address that `setUp` set as the server address, on
        // fixed port 9999.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:9999" + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until `read` returns -1 at end of stream, then closes the stream itself.
        for (int n; (n = in.read(buffer)) >= 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            // Two lowercase hex digits per byte, giving the 32-character MD5 string the phone
            // compares against.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
