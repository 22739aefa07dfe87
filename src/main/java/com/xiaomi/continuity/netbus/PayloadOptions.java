/*
 * Options for sending a payload: a flag for the restricted case and an RFCOMM class type. They
 * cross a Parcel as a byte followed by an int, in the same order on both sides. The constructor
 * with no arguments is private, so instances come only from CREATOR or Builder.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class PayloadOptions implements Parcelable {
    public static final Creator<PayloadOptions> CREATOR = new Creator<PayloadOptions>() {
        @Override
        public PayloadOptions createFromParcel(Parcel in) {
            return new PayloadOptions(in);
        }

        @Override
        public PayloadOptions[] newArray(int size) {
            return new PayloadOptions[size];
        }
    };

    private boolean mEnableOnRestrict;
    private int mRfcommClassType;

    public PayloadOptions(Parcel in) {
        // Any nonzero byte reads as true. writeToParcel only ever writes 1 or 0.
        mEnableOnRestrict = in.readByte() != 0;
        mRfcommClassType = in.readInt();
    }

    private PayloadOptions() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getRfcommClassType() {
        return mRfcommClassType;
    }

    public boolean isEnableOnRestrict() {
        return mEnableOnRestrict;
    }

    private void setEnableOnRestrict(boolean enable) {
        mEnableOnRestrict = enable;
    }

    private void setRfcommClassType(int classType) {
        mRfcommClassType = classType;
    }

    @Override
    public String toString() {
        return "PayloadOptions{" +
                "mEnableOnRestrict=" + mEnableOnRestrict + "" +
                "mRfcommClassType=" + mRfcommClassType +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (byte, then int) must match the read order in the Parcel constructor, or
        // both fields come back misread.
        dest.writeByte((byte) (mEnableOnRestrict ? 1 : 0));
        dest.writeInt(mRfcommClassType);
    }

    /**
     * The builder holds one instance and build returns it each time, so setters called after build
     * still change the built object.
     */
    public static class Builder {
        private final PayloadOptions mOptions = new PayloadOptions();

        public PayloadOptions build() {
            return mOptions;
        }

        public Builder enableOnRestrict(boolean enable) {
            mOptions.setEnableOnRestrict(enable);
            return this;
        }

        public Builder setRfcommClassType(int classType) {
            mOptions.setRfcommClassType(classType);
            return this;
        }
    }
}
