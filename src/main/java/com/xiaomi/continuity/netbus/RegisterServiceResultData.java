/*
 * Result of registering a service, holding only the service id string. The Parcel form is that
 * single string, written and read in the same way. Both constructors are private, so instances
 * come from CREATOR or from Builder.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

public class RegisterServiceResultData implements Parcelable {
    public static final Creator<RegisterServiceResultData> CREATOR = new Creator<RegisterServiceResultData>() {
        @Override
        public RegisterServiceResultData createFromParcel(Parcel in) {
            return new RegisterServiceResultData(in);
        }

        @Override
        public RegisterServiceResultData[] newArray(int size) {
            return new RegisterServiceResultData[size];
        }
    };

    private String mServiceId;

    private RegisterServiceResultData(Parcel in) {
        // Reads the one string that writeToParcel wrote. A null id written by writeString comes
        // back as null.
        mServiceId = in.readString();
    }

    private RegisterServiceResultData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getServiceId() {
        return mServiceId;
    }

    @Override
    public String toString() {
        return "RegisterServiceResultData{" +
                "mServiceId=" + mServiceId +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mServiceId);
    }

    /**
     * Private, so the id can be set only through Builder.
     */
    private void setServiceId(String serviceId) {
        mServiceId = serviceId;
    }

    public static class Builder {
        /**
         * The builder holds one instance and build returns it each time, so a later setServiceId
         * also changes objects already built.
         */
        private final RegisterServiceResultData mRegisterServiceResultData = new RegisterServiceResultData();

        public RegisterServiceResultData build() {
            return mRegisterServiceResultData;
        }

        public RegisterServiceResultData.Builder setServiceId(String serviceId) {
            mRegisterServiceResultData.setServiceId(serviceId);
            return this;
        }
    }
}
