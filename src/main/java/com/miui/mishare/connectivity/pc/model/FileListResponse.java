/*
 * File-info reply whose envelope data is a list of file entries, alongside a version string.
 */
package com.miui.mishare.connectivity.pc.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FileListResponse extends BaseResponse<List<FileMeta>> {
    @SerializedName("version")
    public String version;
}
