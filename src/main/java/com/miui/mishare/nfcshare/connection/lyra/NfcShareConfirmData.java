package com.miui.mishare.nfcshare.connection.lyra;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Base64;

public abstract class NfcShareConfirmData implements Parcelable {
    public int type = 0;

    protected static NfcShareConfirmData deserialize(Parcelable.Creator creator, String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        Parcel obtain = Parcel.obtain();
        try {
            byte[] decode = Base64.getDecoder().decode(str);
            obtain.unmarshall(decode, 0, decode.length);
            obtain.setDataPosition(0);
            return (NfcShareConfirmData) creator.createFromParcel(obtain);
        } catch (Throwable unused) {
            return null;
        } finally {
            obtain.recycle();
        }
    }

    public int describeContents() {
        return 0;
    }

    public String serialize() {
        String str = "";
        Parcel obtain = Parcel.obtain();
        try {
            writeToParcel(obtain, 0);
            obtain.setDataPosition(0);
            str = Base64.getEncoder().encodeToString(obtain.marshall());
            return str;
        } catch (Throwable unused) {
            return str;
        } finally {
            obtain.recycle();
        }
    }

    public String toString() {
        return serialize();
    }
}
