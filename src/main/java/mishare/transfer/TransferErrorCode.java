/*
 * Error table for transfer HTTP replies: each constant pairs an HTTP status with a numeric code
 * and a message. getDescription joins the status and message, e.g. USER_CANCELED gives "404 user
 * canceled".
 */
package mishare.transfer;

import http.HttpResponses;

public enum TransferErrorCode implements HttpResponses.Response.Status {
    HTTP_METHOD_ERROR(400, 1, "HTTP method error"),
    LACK_NECESSARY_INFO(400, 2, "lack necessary info"),
    NOT_FOUND_TASK(404, 3, "user or task wrong"),
    PERMISSION_DENY(400, 4, "permission deny"),
    FILE_ERROR(500, 5, "server error,file opened"),
    FILE_NOT_EXIST(404, 6, "server error,file not exist"),
    SERVER_FILE_ERROR(500, 7, "server error,file operate fail"),
    USER_CANCELED(404, 8, "user canceled"),
    NO_ERROR(200, 0, ""),
    /**
     * Reports failure with HTTP 200, so clients must check code, not only the status.
     */
    FILE_VERIFY_FAIL(200, 9, "md5 verify fail");

    TransferErrorCode(int httpCode, int code, String message) {
        this.httpCode = httpCode;
        this.code = code;
        this.message = message;
    }

    public int httpCode;
    public int code;
    public String message;

    @Override
    public String getDescription() {
        return "" + httpCode + " " + message;
    }
}
