package com.miui.mishare.connectivity.pc.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import com.miui.mishare.file.FileDirs;

/**
 * JSON entry for one file. Gson skips transient fields, so index, miuiFile, uri and absolutePath
 * stay local and are never sent or parsed.
 */
public class FileMeta {
    @SerializedName("name")
    public String name;

    @SerializedName("id")
    public String id;

    @SerializedName("path")
    public String path;

    @SerializedName("size")
    public long size;

    /**
     * Volatile so that an md5 set on one thread is seen by readers on another.
     */
    @SerializedName("md5")
    public volatile String md5;

    @SerializedName("type")
    public int type;

    public transient int index;
    public transient FileDirs miuiFile;
    public transient Uri uri;
    public transient String absolutePath;
    /**
     * Resolved on this side from the file name's extension; not part of the PC's JSON.
     */
    public transient String mimeType;
}
