package com.miui.mishare;

import android.content.ClipData;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One share job as the UI and the service's binder see it. It is made with new MiShareTask() and
 * its public fields are then filled in; it crosses processes through IMiShareService and its
 * listeners, and travels in intents under the extra "task". Field order in writeToParcel and the
 * Parcel constructor must match exactly.
 */
public class MiShareTask implements Parcelable {
    public static final Creator<MiShareTask> CREATOR = new Creator<MiShareTask>() {
        @Override // android.os.Parcelable.Creator
        public MiShareTask createFromParcel(Parcel parcel) {
            return new MiShareTask(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public MiShareTask[] newArray(int size) {
            return new MiShareTask[size];
        }
    };

    public String taskId;
    public RemoteDevice device;
    /**
     * The files or text being shared, one item per file.
     */
    public ClipData clipData;
    /**
     * Number of files in the task.
     */
    public int count;
    public String mimeType;
    /**
     * Size of the thumbnail the sender offers; 0 when there is none.
     */
    public int tbWidth;
    public int tbHeight;
    /**
     * True for an outgoing task, false for one being received.
     */
    public boolean send;
    /**
     * Where the target device sat on screen when it was chosen.
     */
    public int deviceX;
    public int deviceY;

    public MiShareTask() {
    }

    /**
     * Reads in the same order writeToParcel writes. device and clipData are each preceded by an
     * int marker, 0 for null.
     */
    protected MiShareTask(Parcel parcel) {
        this.taskId = parcel.readString();
        if (parcel.readInt() != 0) {
            this.device = RemoteDevice.CREATOR.createFromParcel(parcel);
        }
        if (parcel.readInt() != 0) {
            this.clipData = ClipData.CREATOR.createFromParcel(parcel);
        }
        this.count = parcel.readInt();
        this.mimeType = parcel.readString();
        this.tbWidth = parcel.readInt();
        this.tbHeight = parcel.readInt();
        this.send = parcel.readByte() != 0;
        this.deviceX = parcel.readInt();
        this.deviceY = parcel.readInt();
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.taskId);
        if (this.device != null) {
            parcel.writeInt(1);
            this.device.writeToParcel(parcel, flags);
        } else {
            parcel.writeInt(0);
        }
        if (this.clipData != null) {
            parcel.writeInt(1);
            this.clipData.writeToParcel(parcel, flags);
        } else {
            parcel.writeInt(0);
        }
        parcel.writeInt(this.count);
        parcel.writeString(this.mimeType);
        parcel.writeInt(this.tbWidth);
        parcel.writeInt(this.tbHeight);
        parcel.writeByte(this.send ? (byte) 1 : 0);
        parcel.writeInt(this.deviceX);
        parcel.writeInt(this.deviceY);
    }

    @Override
    public String toString() {
        return "MiShareTask{taskId=" + this.taskId + ", device=" + (this.device != null ? this.device.getDeviceId() : null)
                + ", count=" + this.count + ", mimeType=" + this.mimeType + ", send=" + this.send + "}";
    }
}
