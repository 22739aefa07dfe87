/*
 * Retrofit client for a peer's JSON API under api/1.0. It fetches the file list, posts
 * verification and progress reports, and signals task completion. Every call passes the user and
 * task ids as query parameters, which is the same pair PcRequestProcessor checks before serving
 * the matching action names.
 */
package com.miui.mishare.connectivity.pc.receive;

import com.miui.mishare.connectivity.pc.model.ErrorResponse;
import com.miui.mishare.connectivity.pc.model.FileListResponse;
import com.miui.mishare.connectivity.pc.model.FileReportRequest;
import com.miui.mishare.connectivity.pc.model.TaskCompleteResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PcReportApi {
    @GET("api/1.0/fileinfo")
    @Headers({"Accept: application/json", "Connection: keep-alive"})
    Call<FileListResponse> getFileInfo(@Query("user") String user, @Query("task") String task);

    @POST("api/1.0/fileverify")
    @Headers({"Content-Type: application/json", "Accept: application/json", "Connection: keep-alive"})
    Call<ErrorResponse> verifyFile(@Query("user") String user, @Query("task") String task, @Body FileReportRequest body);

    /**
     * Unlike the other two POSTs, it declares no Content-Type header, and its body is an
     * ErrorResponse envelope rather than a FileReportRequest.
     */
    @POST("api/1.0/taskcomplete")
    @Headers({"Connection: keep-alive", "Accept: application/json"})
    Call<TaskCompleteResponse> completeTask(@Query("user") String user, @Query("task") String task, @Body ErrorResponse body);

    @POST("api/1.0/report")
    @Headers({"Content-Type: application/json", "Accept: application/json", "Connection: keep-alive"})
    Call<ErrorResponse> reportProgress(@Query("user") String user, @Query("task") String task, @Body FileReportRequest body);
}
