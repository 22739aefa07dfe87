/*
 * Wraps a single identifier string in a Parcelable so it can pass between processes, with CREATOR
 * rebuilding it from the one string that writeToParcel writes.
 */
package com.miui.mishare;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectionInfo implements Parcelable {
    public static final Creator<ConnectionInfo> CREATOR = new Creator<ConnectionInfo>() {

        @Override // android.os.Parcelable.Creator
        public ConnectionInfo createFromParcel(Parcel parcel) {
            return new ConnectionInfo(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ConnectionInfo[] newArray(int size) {
            return new ConnectionInfo[size];
        }
    };
    private String mIdentifier;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    private ConnectionInfo(String identifier) {
        this.mIdentifier = identifier;
    }

    protected ConnectionInfo(Parcel parcel) {
        // Reads back the single string written below; a null identifier survives the round trip as
        // null.
        this.mIdentifier = parcel.readString();
    }

    public String getIdentifier() {
        return this.mIdentifier;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.mIdentifier);
    }
}
