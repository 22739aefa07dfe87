/*
 * Retrofit endpoint that fetches one file's bytes by user, task and file id. @Streaming leaves the
 * body unbuffered, so a large file can be read incrementally.
 */
package com.miui.mishare.connectivity.pc.receive;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface FileDownloadApi {
    @Streaming
    @GET("api/1.0/file")
    @Headers("Connection: keep-alive")
    Call<ResponseBody> downloadFile(@Query("user") String user, @Query("task") String task, @Query("id") String id);
}
