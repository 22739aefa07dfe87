package com.miui.mishare.connectivity.pc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.miui.mishare.Connectivity;
import com.miui.mishare.IMiShareDiscoverCallback;
import com.miui.mishare.IMiShareService;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.ConnectivityService;
import com.miui.mishare.connectivity.DiscoverDeviceInfo;
import com.miui.mishare.connectivity.LocalBroadcastManager;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.MiShareServiceTest;
import com.miui.mishare.connectivity.SettingsUtils;
import com.miui.mishare.connectivity.pc.send.ShadowFifoPipe;

import app.device.DiscoveredDevice;
import dalnoto.HotspotConfig;
import mishare.transfer.ShareHelper;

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
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * J7 and J8: transfers with a PC, from the share service's entry points. The PC's BLE layer is
 * played by its local broadcasts, the PC by HTTP on 127.0.0.1 (the settings point both sides'
 * servers there), Android's hotspot by its state broadcasts; both sides use the test's link key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowFifoPipe.class)
public class PcTransferTest {
    private static final String LINK_KEY = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";
    private static final String PC = "1a2b";
    private Application app;
    private ServiceController<MiShareService> share;
    private IMiShareService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Connectivity.class, "instance", null);
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(app).grantPermissions("com.miui.mishare.PERMISSION.ALL");
        SettingsUtils.setCtaAgreed(app);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.xiaomi.mi_connect_service",
                "com.xiaomi.continuity.ContinuityServiceManagerService"));
        ShadowSystemProperties.override(ShareHelper.LINK_KEY_PROPERTY, LINK_KEY);
        ShadowSystemProperties.override(HotspotConfig.SERVER_ADDRESS_PROPERTY, "127.0.0.1");
        ConnectivityService connectivity = Robolectric.buildService(ConnectivityService.class).create().get();
        ComponentName radio = new ComponentName("com.miui.mishare.connectivity", ConnectivityService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(radio), radio,
                connectivity.onBind(new Intent()));
        share = MiShareServiceTest.startShareService(app);
        service = IMiShareService.Stub.asInterface(share.get().onBind(new Intent()));
    }

    @Test
    public void hostSendsTwoFilesThatThePcPulls() throws Exception {
        Map<String, RemoteDevice> found = new ConcurrentHashMap<>();
        service.discoverWithIntent(new IMiShareDiscoverCallback.Stub() {
            @Override public void onDeviceUpdated(RemoteDevice device) { found.put(device.getDeviceId(), device); }
            @Override public void onDeviceLost(String id) { }
        }, new Intent());
        MiShareServiceTest.deliverStarts(app, share);
        LocalBroadcastManager.getInstance().broadcastPcBleUpdateDevice(0,
                new DiscoverDeviceInfo.Builder().setDeviceId(PC).setNickName("Office PC").build());
        assertTrue("the host hears of the PC", MiShareServiceTest.await(() -> found.containsKey(PC)));

        byte[][] contents = {"first file\n".getBytes(StandardCharsets.UTF_8), new byte[70000]};
        contents[1][12345] = 7;
        File one = new File(app.getCacheDir(), "notes.txt");
        File two = new File(app.getCacheDir(), "photo.jpg");
        Files.write(one.toPath(), contents[0]);
        Files.write(two.toPath(), contents[1]);
        MiShareTask task = new MiShareTask();
        task.device = found.get(PC);
        task.taskId = DiscoveredDevice.newTaskId();
        task.clipData = ClipData.newRawUri("", Uri.fromFile(one));
        task.clipData.addItem(new ClipData.Item(Uri.fromFile(two)));
        task.count = 2;
        share.withIntent(new Intent("com.miui.mishare.action.SEND_TASK").setClass(app, MiShareService.class)
                .putExtra("task", task)).startCommand(0, 2);
        MiShareServiceTest.deliverStarts(app, share);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        assertTrue("the phone starts its hotspot", await(() -> wifi.getWifiApConfiguration() != null));
        assertEquals(8, wifi.getWifiApConfiguration().preSharedKey.length());
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", WifiManager.WIFI_AP_STATE_ENABLED));

        // the PC, told the task over BLE, pulls it from the phone's server
        String query = "?user=" + Integer.parseInt(PC, 16) + "&task=" + task.taskId;
        String[] list = new String[1];
        assertTrue("the phone serves the task", await(() -> (list[0] = get("/api/1.0/fileinfo" + query)) != null));
        JSONArray files = new JSONObject(list[0]).getJSONArray("data");
        assertEquals(2, files.length());
        for (int i = 0; i < 2; i++) {
            JSONObject file = files.getJSONObject(i);
            byte[] got = read(open("/api/1.0/file" + query + "&id=" + file.getString("id")).getInputStream());
            assertArrayEquals(file.getString("name"), contents[i], got);
            assertEquals(0, new JSONObject(post("/api/1.0/fileverify" + query, "{\"data\":{\"id\":\""
                    + file.getString("id") + "\",\"md5\":\"" + md5(got) + "\"}}")).getInt("status"));
            post("/api/1.0/report" + query, "{\"data\":{\"id\":\"" + file.getString("id") + "\",\"code\":4,\"cur\":"
                    + got.length + ",\"total\":" + got.length + "}}");
        }
        assertEquals(0, new JSONObject(post("/api/1.0/taskcomplete" + query, "{\"status\":0}")).getInt("status"));
        assertTrue("the device list hears the task succeeded", await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.miui.mishare.connectivity.TASK_STATE".equals(sent.getAction())
                        && task.taskId.equals(sent.getStringExtra("device_id")) && sent.getIntExtra("state", 0) == 4)));
    }

    /** Lets the app's threads and clock run until the condition holds, at most 10 s. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return true;
    }

    /** The body of a successful GET, else null. */
    private static String get(String path) {
        try {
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
        return new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
    }

    private static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:9999" + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) >= 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
