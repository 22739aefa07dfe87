/*
 * Generic JSON envelope that Gson fills from a status code and a typed data payload.
 */
package com.miui.mishare.connectivity.pc.model;

import com.google.gson.annotations.SerializedName;

public class BaseResponse<T> {
    @SerializedName("status")
    public int status;

    @SerializedName("data")
    public T data;
}
