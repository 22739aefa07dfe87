/*
 * Carries metadata for one file, either a content URI string or a filesystem path chosen by type,
 * and moves it between processes as a Parcelable. Different constructors fill different subsets of
 * fields and leave the rest at Java defaults. getContentUri turns the path into a URI, and isExist
 * uses that URI to test whether the content can be opened.
 */
package com.miui.mishare.file;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import app.util2.MiShareLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileInfo implements Parcelable {
    public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
        public FileInfo createFromParcel(Parcel p) {
            return new FileInfo(p);
        }

        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
    /**
     * Values for type; only TYPE_CONTENT is tested, and any other value is treated as a file path.
     */
    public static final int TYPE_CONTENT = 1;
    public static final int TYPE_FILE = 2;
    public long createTime;
    public String directory;
    public String id;
    public boolean isSupport;
    public long modifyTime;
    public String mimeType;
    public String name;
    public String path;
    public long size;
    public byte[] thumb;
    public int type;

    public int describeContents() {
        return 0;
    }

    /**
     * type stays 0 here, so getContentUri would take the file branch.
     */
    public FileInfo(String filename, String mimetype) {
        this.name = filename;
        this.mimeType = mimetype;
    }

    public FileInfo(String path, String mimetype, int type) {
        this.path = path;
        this.mimeType = mimetype;
        this.type = type;
    }

    public FileInfo(String path, String mimetype, int type, String directory) {
        this.path = path;
        this.mimeType = mimetype;
        this.type = type;
        this.directory = directory;
    }

    public FileInfo(String id, String name, String mimeType, byte[] thumb, boolean isSupport, String directory, long size, long createTime, long modifyTime) {
        this.id = id;
        this.name = name;
        this.mimeType = mimeType;
        this.thumb = thumb;
        this.isSupport = isSupport;
        this.directory = directory;
        this.size = size;
        this.createTime = createTime;
        this.modifyTime = modifyTime;
    }

    /**
     * Reads must follow the order in writeToParcel exactly; id, thumb, createTime and modifyTime
     * are not in the parcel and come back null or 0.
     */
    protected FileInfo(Parcel source) {
        this.name = source.readString();
        this.path = source.readString();
        this.mimeType = source.readString();
        this.type = source.readInt();
        this.isSupport = source.readByte() != 0;
        this.size = source.readLong();
        this.directory = source.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeString(this.mimeType);
        dest.writeInt(this.type);
        // The boolean goes as one byte, 1 or 0, and is read back as nonzero.
        dest.writeByte(this.isSupport ? (byte) 1 : 0);
        dest.writeLong(this.size);
        dest.writeString(this.directory);
    }

    public Uri getContentUri(Context context) {
        if (this.type == 1) {
            return Uri.parse(this.path);
        }
        // File paths are exposed through FileProvider under the com.miui.mishare authority, giving
        // a content URI that other apps can be granted.
        return FileProvider.getUriForFile(context, "com.miui.mishare", new File(this.path));
    }

    /**
     * True only when the resolver opens a non-null stream; the stream is closed at once, and an
     * IOException, including file not found, or a SecurityException gives false.
     */
    public boolean isExist(Context context) {
        Uri uri = getContentUri(context);
        try {
            InputStream is = context.getContentResolver().openInputStream(uri);
            boolean exists = false;
            if (is != null) {
                exists = true;
            }
            boolean result = exists;
            if (is != null) {
                is.close();
            }
            return result;
        } catch (IOException | SecurityException e) {
            MiShareLogger.debugWithThrowable("FileInfo", "isExist", e);
            return false;
        }
    }
}
