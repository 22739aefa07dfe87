/*
 * Holds a thumbnail bitmap with a tag and a type, and passes them across processes as a
 * Parcelable.
 */
package com.miui.mishare.file;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ThumbInfo implements Parcelable {
    public static final Parcelable.Creator<ThumbInfo> CREATOR = new Parcelable.Creator<ThumbInfo>() {
        public ThumbInfo createFromParcel(Parcel in) {
            return new ThumbInfo(in);
        }

        public ThumbInfo[] newArray(int size) {
            return new ThumbInfo[size];
        }
    };
    private final Bitmap bitmap;
    private final String tag;
    private final int type;

    public ThumbInfo(Bitmap bitmap, String tag, int type) {
        this.bitmap = bitmap;
        this.tag = tag;
        this.type = type;
    }

    protected ThumbInfo(Parcel in) {
        // Fields are read in the order writeToParcel writes them: bitmap, tag, type.
        this.bitmap = ((Bitmap) in.readParcelable(Bitmap.class.getClassLoader()));
        this.tag = in.readString();
        this.type = in.readInt();
    }

    public String getTag() {
        return this.tag;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * Type 1 is the only value that marks the thumbnail as an image.
     */
    public boolean isImage() {
        return this.type == 1;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.bitmap, flags);
        dest.writeString(this.tag);
        dest.writeInt(this.type);
    }
}
