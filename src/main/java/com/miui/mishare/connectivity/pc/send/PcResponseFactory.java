/*
 * Builds the JSON HTTP responses that the PC transfer endpoints return. Error and status bodies
 * are wrapped in an ErrorResponse that carries a numeric status and a reason. Every body, error or
 * success, is serialized with the shared Gson instance and sent as application/json.
 */
package com.miui.mishare.connectivity.pc.send;

import com.miui.mishare.connectivity.pc.model.BaseResponse;
import com.miui.mishare.connectivity.pc.model.ErrorResponse;

import mishare.transfer.TransferErrorCode;

import http.HttpResponses;
import http.HttpResponses.HttpResponse2;

public abstract class PcResponseFactory {
    public static HttpResponse2 buildErrorResponse(TransferErrorCode errorCode) {
        // TransferErrorCode also serves as the HTTP status, so its code and message set the
        // response status and the body's status and reason.
        return buildStatusResponse(errorCode, errorCode.code, errorCode.message);
    }

    public static HttpResponse2 buildOkResponse(BaseResponse errorResponse) {
        return buildJsonResponse(HttpResponse2.HttpStatus.OK, errorResponse);
    }

    public static HttpResponse2 buildStatusResponse(HttpResponse2.StatusCode statusCode, int code, String reason) {
        ErrorResponse errorResponse = new ErrorResponse();
        errorResponse.status = code;
        ErrorResponse.ErrorDetail detail = new ErrorResponse.ErrorDetail();
        errorResponse.data = detail;
        detail.reason = reason;
        return buildJsonResponse(statusCode, errorResponse);
    }

    private static HttpResponse2 buildJsonResponse(HttpResponse2.StatusCode statusCode, BaseResponse errorResponse) {
        return HttpResponses.newResponse(statusCode, "application/json", GsonProvider.getGson().toJson(errorResponse));
    }
}
