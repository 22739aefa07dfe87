/*
 * Parcelable value holding a preview URI, a title and a description, and exposed through read-only
 * getters. Instances are built only by CREATOR from a Parcel, and writeToParcel writes the three
 * fields in the same order the constructor reads them: uri, title, then description.
 */
package com.miui.mishare.tapshare;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class TapSharePreviewBean implements Parcelable {
    private final Uri uri;
    private final String title;
    private final String description;

    protected TapSharePreviewBean(Parcel in) {
        // The Uri class loader is passed so the nested Uri can be rebuilt; writeParcelable encodes
        // a null uri, so this field may be null.
        uri = in.readParcelable(Uri.class.getClassLoader());
        title = in.readString();
        description = in.readString();
    }

    public static final Creator<TapSharePreviewBean> CREATOR = new Creator<TapSharePreviewBean>() {
        @Override
        public TapSharePreviewBean createFromParcel(Parcel in) {
            return new TapSharePreviewBean(in);
        }

        @Override
        public TapSharePreviewBean[] newArray(int size) {
            return new TapSharePreviewBean[size];
        }
    };

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.uri, flags);
        dest.writeString(this.title);
        dest.writeString(this.description);
    }
}
