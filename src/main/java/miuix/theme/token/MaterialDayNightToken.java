/*
 * Holds a pair of material tokens, or one, or none, and sends them through an Android Parcel. A
 * leading count (0, 1 or 2) tells the reader how many MaterialToken records follow, and each token
 * reads and writes its own fields.
 */
package miuix.theme.token;

import android.os.Parcel;
import android.os.Parcelable;

public class MaterialDayNightToken implements Parcelable {
    private final MaterialToken firstToken;
    private final MaterialToken secondToken;

    /**
     * Leaves the second token null, so this pair is written with a count of 1.
     */
    public MaterialDayNightToken(MaterialToken bothToken) {
        this.firstToken = bothToken;
        this.secondToken = null;
    }

    public MaterialDayNightToken(MaterialToken first, MaterialToken second) {
        this.firstToken = first;
        this.secondToken = second;
    }

    public MaterialDayNightToken(Parcel parcel) {
        // Any count below 1 gives an empty pair, and any count of 2 or more reads exactly two
        // tokens.
        int size = parcel.readInt();
        if (size < 1) {
            firstToken = null;
            secondToken = null;
        } else if (size == 1) {
            firstToken = new MaterialToken(parcel);
            secondToken = null;
        } else {
            firstToken = new MaterialToken(parcel);
            secondToken = new MaterialToken(parcel);
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A second token without a first is not written: the count is 0 and nothing follows.
        if (firstToken == null || secondToken == null) {
            if (firstToken == null) {
                dest.writeInt(0);
            } else {
                dest.writeInt(1);
                firstToken.writeToParcel(dest, flags);
            }
        } else {
            dest.writeInt(2);
            firstToken.writeToParcel(dest, flags);
            secondToken.writeToParcel(dest, flags);
        }
    }

    public static final Creator<MaterialDayNightToken> CREATOR = new Creator<MaterialDayNightToken>() {
        @Override
        public MaterialDayNightToken createFromParcel(Parcel source) {
            return new MaterialDayNightToken(source);
        }

        @Override
        public MaterialDayNightToken[] newArray(int size) {
            return new MaterialDayNightToken[size];
        }
    };
}
