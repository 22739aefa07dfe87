package nanohttp;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Embedded HTTP engine on top of NanoHTTPD: each connection's session is wrapped into an
 * HttpRequest and answered by onRequest(). Subclasses decide how requests are routed.
 */
public abstract class NanoHttpServer extends NanoHTTPD {
    /**
     * Status line used when onRequest() throws.
     */
    private static final String INTERNAL_ERROR = "500 Internal Server Error";

    protected NanoHttpServer(String hostname, int port) {
        super(hostname, port);
    }

    /**
     * Answers one request; never returns null for a request that should get a reply.
     */
    protected abstract HttpResponse onRequest(HttpRequest request);

    @Override
    public final Response serve(IHTTPSession session) {
        try {
            HttpResponse response = onRequest(new HttpRequest(session));
            if (response != null) {
                return response;
            }
        } catch (RuntimeException e) {
            return new HttpResponse(INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
        return new HttpResponse(INTERNAL_ERROR, MIME_PLAINTEXT, "no response");
    }

    /**
     * Bodies larger than NanoHTTPD keeps in memory are buffered in temp files under dir (the
     * app's cache directory on a device) instead of java.io.tmpdir.
     */
    public void setTempDirectory(final File dir) {
        setTempFileManagerFactory(new TempFileManagerFactory() {
            @Override
            public TempFileManager create() {
                return new DirTempFileManager(dir);
            }
        });
    }

    /**
     * One incoming request, as seen by the request handlers.
     */
    public static class HttpRequest implements http.HttpResponses.HttpRequest {
        private final IHTTPSession session;

        HttpRequest(IHTTPSession session) {
            this.session = session;
        }

        /**
         * Path part of the request line, without the query string.
         */
        @Override
        public String getUri() {
            return session.getUri();
        }

        /**
         * Request headers, names in lower case.
         */
        @Override
        public Map<String, String> getHeaders() {
            return session.getHeaders();
        }

        /**
         * Decoded query (and form) parameters, every value of each name.
         */
        @Override
        public Map<String, List<String>> getParameters() {
            return session.getParameters();
        }

        /**
         * Reads the request body into files: a POST body that is not a form goes to "postData"
         * as text, a PUT body to "content" as the path of a temp file.
         */
        @Override
        public void parseBody(Map<String, String> files) throws IOException {
            try {
                session.parseBody(files);
            } catch (ResponseException e) {
                throw new IOException(e.getStatus().getDescription() + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * A reply. The status travels as its status line ("200 OK"); the body is a stream of a known
     * length, or sent chunked when the length is negative. The stream is closed once sent.
     */
    public static class HttpResponse extends NanoHTTPD.Response {
        protected HttpResponse(String statusLine, String mimeType, InputStream data, long length) {
            super(new StatusLine(statusLine), mimeType, data, length);
        }

        protected HttpResponse(String statusLine, String mimeType, String text) {
            this(statusLine, mimeType, toBytes(text));
        }

        private HttpResponse(String statusLine, String mimeType, byte[] body) {
            this(statusLine, mimeType, new java.io.ByteArrayInputStream(body), body.length);
        }

        private static byte[] toBytes(String text) {
            return (text == null ? "" : text).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * A status given by its line: the leading number is the code, the whole line is sent.
     */
    private static final class StatusLine implements Response.IStatus {
        private final String description;
        private final int code;

        StatusLine(String description) {
            this.description = description == null ? "" : description.trim();
            int end = 0;
            while (end < this.description.length() && Character.isDigit(this.description.charAt(end))) {
                end++;
            }
            if (end == 0) {
                throw new IllegalArgumentException("status line without code: " + description);
            }
            this.code = Integer.parseInt(this.description.substring(0, end));
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public int getRequestStatus() {
            return code;
        }
    }

    private static final class DirTempFileManager implements TempFileManager {
        private final File dir;
        private final List<TempFile> files = new ArrayList<>();

        DirTempFileManager(File dir) {
            this.dir = dir;
        }

        @Override
        public void clear() {
            for (TempFile file : files) {
                try {
                    file.delete();
                } catch (Exception ignored) {
                    // a file that cannot be deleted stays behind in the cache directory
                }
            }
            files.clear();
        }

        @Override
        public TempFile createTempFile(String filenameHint) throws Exception {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("no temp directory " + dir);
            }
            TempFile file = new DefaultTempFile(dir);
            files.add(file);
            return file;
        }
    }
}
