/*
 * Base for share payloads that travel as Base64 text. serialize writes a subclass's fields into a
 * Parcel and encodes the marshalled bytes. deserialize decodes the text and rebuilds the object
 * through a creator that the subclass supplies.
 */
package com.miui.mishare.nfcshare.connection.lyra;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Base64;

public abstract class NfcShareConfirmData implements Parcelable {
    public int type = 0;

    protected static NfcShareConfirmData deserialize(Parcelable.Creator creator, String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            byte[] bytes = Base64.getDecoder().decode(encoded);
            parcel.unmarshall(bytes, 0, bytes.length);
            // Rewinds after unmarshalling so the creator reads from the first byte.
            parcel.setDataPosition(0);
            return (NfcShareConfirmData) creator.createFromParcel(parcel);
        } catch (Throwable ignored) {
            return null;
        } finally {
            parcel.recycle();
        }
    }

    public int describeContents() {
        return 0;
    }

    public String serialize() {
        String encoded = "";
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            encoded = Base64.getEncoder().encodeToString(parcel.marshall());
            return encoded;
        } catch (Throwable ignored) {
            return encoded;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Printing an instance therefore shows its Base64 form.
     */
    public String toString() {
        return serialize();
    }
}
