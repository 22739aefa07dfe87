package com.miui.mishare.connectivity.pc.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.miui.mishare.connectivity.pc.send.ShadowFifoPipe;
import com.miui.mishare.file.FileInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import mishare.transfer.ShareHelper;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J8: the PC sends files to the phone. The test plays the PC's download server on 127.0.0.1 (the
 * debug.mishare.pc_server setting points the app at it); PcReceiveOperator pulls the list and the
 * file, verifies it and completes the task.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowFifoPipe.class)
public class PcReceiveOperatorTest {
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final byte[] content = "hello from the pc\n".getBytes(StandardCharsets.UTF_8);
    private volatile String fileInfo;
    private volatile String received;
    private volatile FileInfo[] infos;
    private HttpServer pc;
    private PcReceiveOperator operator;

    private final ReceiveCallback callback = new ReceiveCallback() {
        public void onComplete(String taskId, int index, long size) { events.add("complete " + index + " " + size); }
        public void onError(String taskId, int index, int code) { events.add("error " + code); }
        public void onFileList(String taskId, String next, int count, FileInfo[] fileInfos) { infos = fileInfos; events.add("list " + taskId); }
        public void onFinish(String taskId, boolean remote, int code) { events.add("finish " + code); }
        public void onPrepared(String taskId, long size) { events.add("prepared " + size); }
        public void onProgress(String taskId, int index, long cur, long total) { }
        public void onStart(String taskId, int index, long size) { events.add("start " + index + " " + size); }
    };

    @Before
    public void setUp() throws Exception {
        // As on Android, the default key store type is BKS (the app's PC trust store is one).
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        Security.setProperty("keystore.type", "BKS");
        // free space on the phone's storage (the download checks it first)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        pc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pc.createContext("/api/1.0/", this::serve);
        pc.start();
        ShadowSystemProperties.override(ShareHelper.PC_SERVER_PROPERTY, "http://127.0.0.1:" + pc.getAddress().getPort());
        operator = new PcReceiveOperator(RuntimeEnvironment.getApplication(), callback, 77, 0);
    }

    @After
    public void tearDown() {
        // each test waits for the task's end, after which the operator has destroyed its machine
        pc.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/api/1.0/".length());
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        requests.add(action + "?" + exchange.getRequestURI().getQuery() + " " + body);
        byte[] answer;
        if (action.equals("fileinfo")) {
            answer = fileInfo.getBytes(StandardCharsets.UTF_8);
        } else if (action.equals("file")) {
            answer = content;
        } else if (action.equals("taskcomplete")) {
            answer = "{\"status\":0,\"data\":{\"action\":0}}".getBytes(StandardCharsets.UTF_8);
        } else {
            answer = "{\"status\":0}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    @Test
    public void phoneDownloadsThePcsFile() throws Exception {
        fileInfo = "{\"status\":0,\"version\":\"1\",\"data\":[{\"id\":\"f1\",\"name\":\"note.txt\",\"size\":"
                + content.length + ",\"type\":0}]}";
        operator.start("t9");
        waitFor("list t9");
        assertTrue(requests.get(0), requests.get(0).startsWith("fileinfo?user=77&task=t9"));
        assertTrue(requests.toString(), contains("file?user=77&task=t9&id=f1"));
        assertTrue(requests.toString(), contains("fileverify?user=77&task=t9 ") && contains(md5(content)));
        assertTrue(requests.toString(), contains("taskcomplete?user=77&task=t9 {\"status\":0"));
        assertEquals(1, infos.length);
        File saved = new File(infos[0].path);
        assertEquals("note.txt", saved.getName());
        assertEquals(new String(content, StandardCharsets.UTF_8), new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertTrue(events.toString(), events.contains("prepared " + content.length) && events.contains("complete 0 " + content.length));
    }

    /** A file list that climbs out of the receive folder is refused (127) and nothing is downloaded. */
    @Test
    public void pathOutsideTheReceiveFolderIsRefused() throws Exception {
        fileInfo = "{\"status\":0,\"data\":[{\"id\":\"f1\",\"name\":\"x.txt\",\"path\":\"a/../../etc\",\"size\":3,\"type\":0}]}";
        operator.start("t5");
        waitFor("error 127");
        waitFor("list t5");
        assertTrue(requests.toString(), !contains("file?"));
    }

    private boolean contains(String part) {
        for (String request : requests) {
            if (request.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** The state machine and the HTTP callbacks run on their own threads: wait, bounded. */
    private void waitFor(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!events.contains(event)) {
            assertTrue("no " + event + " in " + events + " requests " + requests, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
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
