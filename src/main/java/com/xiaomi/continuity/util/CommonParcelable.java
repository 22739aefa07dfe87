/*
 * Lets a type write its own body into a Parcel; ParcelableUtil.writeToParcel puts the byte length
 * of that body in front of it.
 */
package com.xiaomi.continuity.util;

import android.os.Parcel;

public interface CommonParcelable {

    void writeToParcelInner(Parcel parcel, int flags);

}
