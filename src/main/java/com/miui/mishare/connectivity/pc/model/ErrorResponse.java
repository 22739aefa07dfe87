/*
 * Raw-typed envelope used as both request and reply body; its nested type holds a reason string
 * read from JSON.
 */
package com.miui.mishare.connectivity.pc.model;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse extends BaseResponse {

    public static class ErrorDetail {
        @SerializedName("reason")
        public String reason;
    }
}
