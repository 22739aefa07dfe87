package http;

import nanohttp.NanoHttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Builds the replies that request handlers return, and names the request and status types they
 * work with.
 */
public final class HttpResponses {
    private HttpResponses() {
    }

    /**
     * A reply with a text body (UTF-8) of the given MIME type.
     */
    public static HttpResponse2 newResponse(HttpResponse2.StatusCode status, String mimeType, String text) {
        return new HttpResponse2(status, mimeType, text);
    }

    /**
     * A reply that streams data; length is the number of bytes announced in Content-Length, or
     * negative for a chunked reply of unknown length.
     */
    public static HttpResponse2 newStreamResponse(HttpResponse2.StatusCode status, String mimeType, InputStream data,
            long length) {
        return new HttpResponse2(status, mimeType, data, length);
    }

    /**
     * Holder of the statuses an application defines for itself.
     */
    public static final class Response {
        private Response() {
        }

        /**
         * An application status usable as the HTTP status of a reply (see TransferErrorCode):
         * getDescription() is the status line, "code reason".
         */
        public interface Status extends HttpResponse2.StatusCode {
        }
    }

    /**
     * The request a handler serves.
     */
    public interface HttpRequest {
        String getUri();

        /**
         * Header names are lower case.
         */
        Map<String, String> getHeaders();

        /**
         * Query parameters, all values of each name.
         */
        Map<String, List<String>> getParameters();

        /**
         * Reads the body; a POST body that is not a form ends up under "postData".
         */
        void parseBody(Map<String, String> files) throws IOException;
    }

    public static class HttpResponse2 extends NanoHttpServer.HttpResponse {
        /**
         * An HTTP status: getDescription() is the status line, e.g. "200 OK".
         */
        public interface StatusCode {
            String getDescription();
        }

        public enum HttpStatus implements StatusCode {
            OK(200, "OK"),
            NOT_FOUND(404, "Not Found");

            private final int code;
            private final String reason;

            HttpStatus(int code, String reason) {
                this.code = code;
                this.reason = reason;
            }

            @Override
            public String getDescription() {
                return code + " " + reason;
            }
        }

        HttpResponse2(StatusCode status, String mimeType, String text) {
            super(status.getDescription(), mimeType, text);
        }

        HttpResponse2(StatusCode status, String mimeType, InputStream data, long length) {
            super(status.getDescription(), mimeType, data, length);
        }
    }
}
