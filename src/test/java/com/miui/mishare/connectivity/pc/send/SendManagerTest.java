package com.miui.mishare.connectivity.pc.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.miui.mishare.Mission;

import dalnoto.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * J7: the phone serves a send task to a PC over HTTP. The test plays the PC's HTTP client against
 * the app's own pc/send code (SendManager -> PcRequestProcessor -> TaskSession) on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowFifoPipe.class)
public class SendManagerTest {
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private SendManager sendManager;
    private byte[] content;
    private File file;

    private final SendCallback callback = new SendCallback() {
        public void onCancel(String taskId) { events.add("cancel " + taskId); }
        public void onError(String taskId, boolean wifiAp, int fileId, int code) { events.add("error " + taskId + " " + code); }
        public void onFinish(String taskId, int fileNum, long size) { events.add("finish " + taskId + " " + fileNum + " " + size); }
        public void onProgress(String taskId, int fileId, long done, long total) { events.add("progress " + done + "/" + total); }
        public void onResult(String taskId, boolean success, int result) { events.add("result " + taskId + " " + success + " " + result); }
        public void onSize(String taskId, long size) { events.add("size " + taskId + " " + size); }
        public void onStart(String taskId, int fileNum, long size) { events.add("start " + taskId + " " + fileNum + " " + size); }
    };

    @Before
    public void setUp() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        content = new byte[100000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        file = new File(context.getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        server = new HttpServer("127.0.0.1", 0);
        server.start(5000, false);
        sendManager = new SendManager(context, server, callback);
    }

    @After
    public void tearDown() {
        sendManager.reset();
        server.release();
    }

    /** The PC pulls the list, the file, verifies it, reports progress and completes the task. */
    @Test
    public void pcPullsTheMissionsFiles() throws Exception {
        startMission("t1");
        JSONObject list = new JSONObject(waitForFileInfo("/api/1.0/fileinfo?user=26&task=t1"));
        JSONArray files = list.getJSONArray("data");
        assertEquals(1, files.length());
        JSONObject meta = files.getJSONObject(0);
        assertEquals("t1_1", meta.getString("id"));
        assertEquals("photo.jpg", meta.getString("name"));

        HttpURLConnection download = open("/api/1.0/file?user=26&task=t1&id=t1_1");
        assertEquals(200, download.getResponseCode());
        assertEquals("attachment;filename=photo.jpg", download.getHeaderField("content-disposition"));
        byte[] got = read(download.getInputStream());
        assertEquals(content.length, got.length);
        assertTrue(java.util.Arrays.equals(content, got));

        String verify = "{\"data\":{\"id\":\"t1_1\",\"md5\":\"" + md5(content) + "\"}}";
        assertEquals(0, new JSONObject(post("/api/1.0/fileverify?user=26&task=t1", verify, 200)).getInt("status"));
        post("/api/1.0/report?user=26&task=t1", "{\"data\":{\"id\":\"t1_1\",\"code\":4,\"cur\":500,\"total\":100000}}", 200);
        JSONObject done = new JSONObject(post("/api/1.0/taskcomplete?user=26&task=t1", "{\"status\":0}", 200));
        assertEquals(0, done.getJSONObject("data").getInt("action"));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("size t1 100000"), filter("size"));
        assertEquals(Collections.singletonList("finish t1 0 100000"), filter("finish"));
        assertEquals(Collections.singletonList("start t1 0 100000"), filter("start"));
        assertEquals(Collections.singletonList("progress 500/100000"), filter("progress"));
        assertEquals(Collections.singletonList("cancel t1"), filter("cancel"));
        assertEquals(Collections.emptyList(), filter("error"));
    }

    /**
     * Request checks: a wrong user/task, a missing file id, a bad md5 and a receiver cancel each get
     * their error code; the sender is told of the md5 failure (200) and the receiver's cancel.
     */
    @Test
    public void requestsAreCheckedAgainstTheTask() throws Exception {
        startMission("t2");
        waitForFileInfo("/api/1.0/fileinfo?user=26&task=t2");
        assertEquals(3, errorStatus("/api/1.0/fileinfo?user=27&task=t2", 404));
        assertEquals(3, errorStatus("/api/1.0/fileinfo?task=t2", 404));
        assertEquals(2, errorStatus("/api/1.0/file?user=26&task=t2", 400));
        assertEquals(6, errorStatus("/api/1.0/file?user=26&task=t2&id=t2_9", 404));
        String badMd5 = "{\"data\":{\"id\":\"t2_1\",\"md5\":\"00\"}}";
        assertEquals(9, new JSONObject(post("/api/1.0/fileverify?user=26&task=t2", badMd5, 200)).getInt("status"));
        post("/api/1.0/report?user=26&task=t2", "{\"data\":{\"id\":\"t2_1\",\"code\":2}}", 200);
        assertEquals(8, errorStatus("/api/1.0/file?user=26&task=t2&id=t2_1", 404));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.contains("result t2 true 2"));
        assertEquals(404, open("/api/1.0/unknown?user=26&task=t2").getResponseCode());
    }

    /**
     * The sender cancels after the PC took the list: a second cancel is refused (1), the PC-side
     * result comes 5 s later with reason 2, and the server stops answering.
     */
    @Test
    public void senderCancelStopsTheServer() throws Exception {
        startMission("t3");
        waitForFileInfo("/api/1.0/fileinfo?user=26&task=t3");
        assertTrue(sendManager.cancelMission("t3"));
        assertFalse(sendManager.cancelMission("t3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("result t3 false 1"), filter("result"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList("result t3 false 1", "result t3 false 2"), filter("result"));
        try {
            open("/api/1.0/fileinfo?user=26&task=t3").getResponseCode();
            fail("server still answers after cancel");
        } catch (ConnectException expected) {
            // released
        }
    }

    private void startMission(String taskId) {
        sendManager.setDevice("1a", taskId);
        Mission mission = new Mission(true, taskId, 1, true);
        mission.uris = new Uri[]{Uri.fromFile(file)};
        sendManager.addMission("1a", mission);
    }

    /** The task is registered on the processor's worker thread: ask until it answers (bounded). */
    private String waitForFileInfo(String path) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            HttpURLConnection connection = open(path);
            if (connection.getResponseCode() == 200) {
                return new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
            }
            assertTrue("task never registered", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private List<String> filter(String prefix) {
        List<String> result = new ArrayList<>();
        synchronized (events) {
            for (String event : events) {
                if (event.startsWith(prefix + " ")) {
                    result.add(event);
                }
            }
        }
        return result;
    }

    private int errorStatus(String path, int httpCode) throws Exception {
        HttpURLConnection connection = open(path);
        assertEquals(httpCode, connection.getResponseCode());
        InputStream in = httpCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return new JSONObject(new String(read(in), StandardCharsets.UTF_8)).getInt("status");
    }

    private String post(String path, String json, int httpCode) throws IOException {
        HttpURLConnection connection = open(path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(httpCode, connection.getResponseCode());
        return new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
    }

    private HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getListeningPort() + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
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
