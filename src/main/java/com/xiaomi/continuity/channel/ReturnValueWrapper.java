/*
 * Carries a call result as a Bundle that holds an error code, a serializable return object and
 * named int values, and can be sent through a Parcel. writeToParcel writes a version int and then
 * the bundle inside a block from ParcelableUtil. CREATOR reads the block length, the version and
 * the bundle, then moves to the end of the block. The getters and setters all read and write the
 * same bundle in place.
 */
package com.xiaomi.continuity.channel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.util.ParcelableUtil;

import java.io.Serializable;

public class ReturnValueWrapper implements Parcelable {
    public static final String KEY_OBJ_VALUE = "key_obj_value";
    public static final String KEY_INT_VALUE = "key_int_value";
    public static final String KEY_ERROR = "key_err_code";
    public static final String KEY_MEDIUM_TYPE = "key_medium_type";
    /**
     * Version number written ahead of the bundle in every parcel.
     */
    private static final int localVer = 0;

    private final Bundle mValues;

    public static final Parcelable.Creator<ReturnValueWrapper> CREATOR
            = new Parcelable.Creator<ReturnValueWrapper>() {
        public ReturnValueWrapper createFromParcel(Parcel in) {
            // The first int is taken as the block length, measured from the position just after
            // it.
            int limit = in.readInt();
            int skip = in.dataPosition();
            int ver = in.readInt();
            ReturnValueWrapper data = new ReturnValueWrapper(in, ver);
            // Moves to the start plus the length, so bytes in the block this reader did not
            // consume are skipped; for example, limit 40 read at position 100 leaves the parcel at
            // 140.
            in.setDataPosition(skip + limit);
            return data;
        }

        public ReturnValueWrapper[] newArray(int size) {
            return new ReturnValueWrapper[size];
        }
    };
    public ReturnValueWrapper(Parcel in, int ver) {
        // Reads only the bundle; the version argument does not affect parsing.
        mValues = in.readBundle();
    }

    public ReturnValueWrapper(Bundle value) {
        // Keeps the caller's bundle itself, so the setters below change that same bundle, and a
        // null bundle makes every getter throw NullPointerException.
        mValues = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getError() {
        // Returns 0 when no error code has been stored.
        return mValues.getInt(KEY_ERROR, 0);
    }

    public Serializable getReturnObject() {
        return mValues.getSerializable(KEY_OBJ_VALUE);
    }

    public int getValue(String key) {
        // A missing key gives 0, the same as a stored 0, so callers cannot tell the two apart.
        return mValues.getInt(key);
    }

    public void setError(int error) {
        mValues.putInt(KEY_ERROR, error);
    }

    public void setReturnObject(Serializable object) {
        mValues.putSerializable(KEY_OBJ_VALUE, object);
    }

    public void setValue(String key, int value) {
        mValues.putInt(key, value);
    }

    @Override
    public void writeToParcel(Parcel out, int describeContents) {
        // Writes the version and then the bundle, the same order createFromParcel reads them.
        ParcelableUtil.writeToParcel(out, describeContents, (data, flag) -> {
            out.writeInt(localVer);
            out.writeBundle(mValues);
        });
    }
}
