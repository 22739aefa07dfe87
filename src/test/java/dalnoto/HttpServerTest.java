package dalnoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.miui.mishare.connectivity.pc.send.PcResponseFactory;

import http.HttpResponses;
import http.HttpResponses.HttpResponse2;

import mishare.transfer.TransferErrorCode;

import nanohttp.NanoHttpServer.HttpRequest;
import nanohttp.NanoHttpServer.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PC download server over loopback (port chosen by the system): routing to handlers, query
 * parameters, JSON bodies under "postData", streamed files, app error codes as HTTP statuses, and
 * release.
 */
public class HttpServerTest {
    private HttpServer server;
    private boolean handlerClosed;

    private final RequestHandler handler = new RequestHandler() {
        @Override
        public boolean canHandle(HttpRequest request) {
            return request.getUri().startsWith("/api/1.0/");
        }

        @Override
        public HttpResponse handle(HttpRequest request) {
            String action = request.getUri().substring(9);
            if (action.equals("file")) {
                HttpResponse2 response = HttpResponses.newStreamResponse(HttpResponse2.HttpStatus.OK, "image/jpeg",
                        new ByteArrayInputStream(fileBytes()), fileBytes().length);
                response.addHeader("content-disposition", "attachment;filename=a.jpg");
                return response;
            }
            if (action.equals("report")) {
                Map<String, String> body = new HashMap<>();
                try {
                    request.parseBody(body);
                } catch (IOException e) {
                    return PcResponseFactory.buildErrorResponse(TransferErrorCode.LACK_NECESSARY_INFO);
                }
                List<String> users = request.getParameters().get("user");
                return HttpResponses.newResponse(HttpResponse2.HttpStatus.OK, "application/json",
                        "{\"user\":\"" + users.get(0) + "\",\"body\":" + body.get("postData") + "}");
            }
            return PcResponseFactory.buildErrorResponse(TransferErrorCode.NOT_FOUND_TASK);
        }

        @Override
        public void close() {
            handlerClosed = true;
        }
    };

    private static byte[] fileBytes() {
        byte[] bytes = new byte[70000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }

    @Before
    public void setUp() throws IOException {
        server = new HttpServer("127.0.0.1", 0);
        server.addRequestHandler(handler);
        server.start(5000, false);
    }

    @After
    public void tearDown() {
        server.release();
    }

    private HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getListeningPort() + path).openConnection();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void appErrorCodeIsTheHttpStatusAndTheJsonBody() throws IOException {
        HttpURLConnection connection = open("/api/1.0/fileinfo?user=1&task=2");
        assertEquals(404, connection.getResponseCode());
        assertEquals("user or task wrong", connection.getResponseMessage());
        assertEquals("application/json", connection.getContentType());
        assertEquals("{\"status\":3,\"data\":{\"reason\":\"user or task wrong\"}}", read(connection.getErrorStream()));
    }

    @Test
    public void postedJsonArrivesAsPostData() throws IOException {
        HttpURLConnection connection = open("/api/1.0/report?user=7&task=2");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream out = connection.getOutputStream();
        out.write("{\"status\":0}".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(200, connection.getResponseCode());
        assertEquals("{\"user\":\"7\",\"body\":{\"status\":0}}", read(connection.getInputStream()));
    }

    @Test
    public void fileIsStreamedWithItsLengthAndName() throws IOException {
        HttpURLConnection connection = open("/api/1.0/file?user=1&task=2&id=2_1");
        assertEquals(200, connection.getResponseCode());
        assertEquals("70000", connection.getHeaderField("Content-Length"));
        assertEquals("attachment;filename=a.jpg", connection.getHeaderField("content-disposition"));
        assertEquals(new String(fileBytes(), StandardCharsets.ISO_8859_1), read(connection.getInputStream()));
    }

    @Test
    public void unhandledRequestGets404() throws IOException {
        HttpURLConnection connection = open("/other");
        assertEquals(404, connection.getResponseCode());
    }

    @Test
    public void releaseClosesHandlersAndStopsListening() throws IOException {
        int port = server.getListeningPort();
        server.release();
        assertTrue(handlerClosed);
        assertFalse(server.isAlive());
        try {
            new URL("http://127.0.0.1:" + port + "/api/1.0/fileinfo").openConnection().getInputStream();
            fail("server still answers after release");
        } catch (ConnectException expected) {
            // nothing listens any more
        }
        server.release();
    }
}
