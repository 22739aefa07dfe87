/*
 * Parcelable wrapper around a single resource type string that cannot change after construction.
 * Its parcel form is just that string, so it can cross binder calls and nest inside Call.
 */
package com.xiaomi.resource.lock.common;

import android.os.Parcel;
import android.os.Parcelable;

public class Resource implements Parcelable {

    public static final Creator<Resource> CREATOR = new Creator<Resource>() {
        @Override
        public Resource createFromParcel(Parcel in) {
            return new Resource(in);
        }

        @Override
        public Resource[] newArray(int size) {
            return new Resource[size];
        }
    };

    private final String type;

    /**
     * Must read the one string that writeToParcel writes; a null type comes back as null.
     */
    protected Resource(Parcel in) {
        type = in.readString();
    }

    public Resource(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Resource{" +
                "type='" + type + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
    }
}
