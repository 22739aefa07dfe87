/*
 * Carries one attachment across processes as a Parcelable: a name, a MIME type, an optional file
 * descriptor and a URI string, written and read back in exactly that order.
 */
package com.lorlarix.apptoolsdk.aidl;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

/**
 * Parcelable 版本的 Attachment。
 * 可跨进程传递的附件，可携带文件描述符。
 */
public class Attachment implements Parcelable {
    public final String name;
    public final String mimeType;
    public final ParcelFileDescriptor fileDescriptor;
    public final String uri;

    protected Attachment(Parcel in) {
        name = in.readString();
        mimeType = in.readString();
        // A 1/0 marker comes before the descriptor so that a null one can be written.
        // writeToParcel must emit the same marker in the same position, or every later field is
        // misread.
        if (in.readInt() == 1) {
            fileDescriptor = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
        } else {
            fileDescriptor = null;
        }
        uri = in.readString();
    }

    @Override
    public int describeContents() {
        // Reporting CONTENTS_FILE_DESCRIPTOR tells the framework that the parcel holds a
        // descriptor whenever one is present.
        return fileDescriptor != null ? Parcelable.CONTENTS_FILE_DESCRIPTOR : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(mimeType);
        if (fileDescriptor != null) {
            dest.writeInt(1);
            dest.writeParcelable(fileDescriptor, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeString(uri);
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
}
