package material;

import android.os.Parcel;

import miuix.theme.token.MaterialToken;

/**
 * Turns a token from a builder into the token a view keeps. A builder keeps changing the token it
 * returned, so the applied token is a copy made through its parcel form; later builder calls no
 * longer reach it.
 */
public final class MaterialTokenResolver {
    private MaterialTokenResolver() {
    }

    public static MaterialToken resolve(MaterialToken token) {
        if (token == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            token.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return MaterialToken.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
