/*
 * Carries a share request's type code and mode, and converts it to and from Base64 text through
 * the base class's parcel helpers.
 */
package com.miui.mishare.nfcshare.connection.lyra;

import android.os.Parcel;
import android.os.Parcelable;

public class NfcShareClientInfo extends NfcShareConfirmData {
    public static int defaultMode = 0;
    public static int version = 1;
    /**
     * Taken from defaultMode when each instance is built, so later changes to defaultMode reach
     * only instances created afterwards.
     */
    public int mode = defaultMode;

    public NfcShareClientInfo() {
        this.type = 1;
    }

    /**
     * Must read fields in writeToParcel's order, type then mode, or the two values swap.
     */
    protected NfcShareClientInfo(Parcel parcel) {
        this.type = parcel.readInt();
        this.mode = parcel.readInt();
    }

    /**
     * Returns null for null or empty text and for any decoding failure.
     */
    public static NfcShareClientInfo fromString(String encoded) {
        return (NfcShareClientInfo) NfcShareConfirmData.deserialize(new Parcelable.Creator<NfcShareClientInfo>() {

            public NfcShareClientInfo createFromParcel(Parcel parcel) {
                return new NfcShareClientInfo(parcel);
            }

            public NfcShareClientInfo[] newArray(int size) {
                return new NfcShareClientInfo[size];
            }
        }, encoded);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.type);
        parcel.writeInt(this.mode);
    }
}
