/*
 * Result of requesting a connection, holding only the connection id string. It travels through a
 * Parcel as that one string. The private constructors leave CREATOR and Builder as the only ways
 * to make an instance.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

public class RequestConnectionResultData implements Parcelable {
    public static final Creator<RequestConnectionResultData> CREATOR = new Creator<RequestConnectionResultData>() {
        @Override
        public RequestConnectionResultData createFromParcel(Parcel in) {
            return new RequestConnectionResultData(in);
        }

        @Override
        public RequestConnectionResultData[] newArray(int size) {
            return new RequestConnectionResultData[size];
        }
    };

    private String mConnectionId;

    private RequestConnectionResultData(Parcel in) {
        // Reads the single string written by writeToParcel. A null id survives the round trip as
        // null.
        mConnectionId = in.readString();
    }

    private RequestConnectionResultData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getConnectionId() {
        return mConnectionId;
    }

    @Override
    public String toString() {
        return "RequestConnectionResultData{" +
                "mConnectionId=" + mConnectionId +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mConnectionId);
    }

    /**
     * Private, so the id is set only through Builder.
     */
    private void setConnectionId(String connectionId) {
        mConnectionId = connectionId;
    }

    public static class Builder {
        /**
         * The builder holds one instance and build returns it each time, so calling
         * setConnectionId after build changes earlier results too.
         */
        private final RequestConnectionResultData mRequestConnectionResultData = new RequestConnectionResultData();

        public RequestConnectionResultData build() {
            return mRequestConnectionResultData;
        }

        public RequestConnectionResultData.Builder setConnectionId(String connectionId) {
            mRequestConnectionResultData.setConnectionId(connectionId);
            return this;
        }
    }
}
