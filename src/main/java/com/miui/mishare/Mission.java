/*
 * Holds the metadata of one transfer and carries it between processes as a Parcelable. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them: send, taskId,
 * index, name, mimeType, fileCount, totalSize, the two thumbnail sizes, the Uri array and
 * isUnionPc. One public constructor builds a full mission and the other a minimal one, and update
 * later replaces the descriptive fields of an existing mission in place.
 */
package com.miui.mishare;

import android.content.ClipData;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class Mission implements Parcelable {
    public static final Creator<Mission> CREATOR = new Creator<Mission>() {
        @Override
        public Mission createFromParcel(Parcel in) {
            return new Mission(in);
        }

        @Override
        public Mission[] newArray(int size) {
            return new Mission[size];
        }
    };

    /**
     * Final, so the direction is fixed at construction and update cannot change it.
     */
    public final boolean send;

    public String taskId;

    public int index;

    public String name;
    public String mimeType;
    public int fileCount;
    public long totalSize;
    public int tbWidth, tbHeight;

    public Uri[] uris;
    /**
     * mClipData and mDelayClipData are not written to the parcel, so a mission read from a parcel
     * always has null and false here.
     */
    public ClipData mClipData;

    public boolean mDelayClipData;

    public boolean isUnionPc;

    protected Mission(Parcel in) {
        // Reads must keep the same order and types as writeToParcel; a new field has to go in at
        // the same position in both methods.
        send =  in.readByte() != 0;
        taskId = in.readString();
        index = in.readInt();
        name = in.readString();
        mimeType = in.readString();
        fileCount = in.readInt();
        totalSize = in.readLong();
        tbWidth = in.readInt();
        tbHeight = in.readInt();
        // A null array written on the other side comes back as null, not as an empty array.
        uris = in.createTypedArray(Uri.CREATOR);
        isUnionPc = in.readByte() != 0;
    }

    public Mission(boolean send, String taskId, String name, String mimeType,  int fileCount,
                   long totalSize, int tbWidth, int tbHeight, Uri[] uris) {
        this.send = send;
        this.taskId = taskId;
        this.name = name;
        this.mimeType = mimeType;
        this.fileCount = fileCount;
        this.totalSize = totalSize;
        this.tbWidth = tbWidth;
        this.tbHeight = tbHeight;
        this.uris = uris;
        this.mDelayClipData = false;
        this.mClipData = null;
        // Both public constructors start index at 0; only the parcel constructor reads it from the
        // data.
        this.index = 0;
    }

    /**
     * Leaves name, mimeType and uris null and totalSize and the thumbnail sizes 0 until update
     * fills them.
     */
    public Mission(boolean send, String taskId, int fileCount, boolean isUnionPc) {
        this.send = send;
        this.taskId = taskId;
        this.fileCount = fileCount;
        this.mDelayClipData = false;
        this.mClipData = null;
        this.index = 0;
        this.isUnionPc=isUnionPc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Booleans travel as one byte, 1 or 0, and the reader treats any nonzero byte as true.
        parcel.writeByte((byte) (send ? 1 : 0));
        parcel.writeString(taskId);
        parcel.writeInt(index);
        parcel.writeString(name);
        parcel.writeString(mimeType);
        parcel.writeInt(fileCount);
        parcel.writeLong(totalSize);
        parcel.writeInt(tbWidth);
        parcel.writeInt(tbHeight);
        parcel.writeTypedArray(uris, flags);
        parcel.writeByte((byte) (isUnionPc ? 1 : 0));
    }

    @Override
    public String toString() {
        return "Mission{" +
                "send=" + send +
                ", taskId=" + taskId +
                ", index=" + index +
                ", name=" + name +
                ", mimeType=" + mimeType +
                ", fileCount=" + fileCount +
                ", totalSize=" + totalSize +
                ", tbWidth=" + tbWidth +
                ", tbHeight=" + tbHeight +
                ", uris=" + Arrays.toString(uris) +
                ", isPc =" + isUnionPc +
                '}';
    }

    /**
     * Leaves send, taskId, index, isUnionPc and the two clip fields unchanged.
     */
    public void update(String name, String mimeType, int fileCount, long totalSize, int tbWidth,
                       int tbHeight, Uri[] uris) {
        this.name = name;
        this.mimeType = mimeType;
        this.fileCount = fileCount;
        this.totalSize = totalSize;
        this.tbWidth = tbWidth;
        this.tbHeight = tbHeight;
        this.uris = uris;
    }
}
