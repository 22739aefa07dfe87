package com.xiaomi.continuity.util;

import android.os.Parcel;

public class ParcelableUtil {

    private static final String TAG = "ParcelableUtil";

    /**
     * A body writer that can be kept in a variable before it is handed to writeToParcel. It is a
     * CommonParcelable, so a lambda of this type is written with the same length prefix.
     */
    @FunctionalInterface
    public interface Writer extends CommonParcelable {
    }

    /**
     * Writes a 4-byte placeholder, then the body, then back-fills the body length and returns to
     * the end. For example, a 12-byte body is written as the int 12 followed by 12 bytes.
     */
    public static void writeToParcel(Parcel dest, int flags, CommonParcelable parcelable) {
        int startPosition = dest.dataPosition();
        dest.writeInt(0);
        int startSize = dest.dataPosition();
        parcelable.writeToParcelInner(dest, flags);
        int endSize = dest.dataPosition();
        dest.setDataPosition(startPosition);
        dest.writeInt(endSize - startSize);
        dest.setDataPosition(endSize);
    }

}
