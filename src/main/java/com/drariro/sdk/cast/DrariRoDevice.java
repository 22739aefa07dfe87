package com.drariro.sdk.cast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A cast target found by the cast service: its id, name, the kind of device and the cast types
 * (Constants.FLAG_MIRROR / FLAG_MEDIA) it accepts. A new device is empty until the service fills
 * it through readFromParcel.
 */
public class DrariRoDevice implements Parcelable {
    private String id;
    private String name;
    private int deviceType;
    private int castFlags;

    public DrariRoDevice() {
    }

    public DrariRoDevice(String id, String name, int deviceType, int castFlags) {
        this.id = id;
        this.name = name;
        this.deviceType = deviceType;
        this.castFlags = castFlags;
    }

    protected DrariRoDevice(Parcel in) {
        readFromParcel(in);
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getDeviceType() {
        return this.deviceType;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public void readFromParcel(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.deviceType = in.readInt();
        this.castFlags = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.deviceType);
        dest.writeInt(this.castFlags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DrariRoDevice> CREATOR = new Creator<DrariRoDevice>() {
        @Override
        public DrariRoDevice createFromParcel(Parcel in) {
            return new DrariRoDevice(in);
        }

        @Override
        public DrariRoDevice[] newArray(int size) {
            return new DrariRoDevice[size];
        }
    };

    @Override
    public String toString() {
        return "DrariRoDevice{id=" + this.id + ", name=" + this.name + ", type=" + this.deviceType + "}";
    }
}
