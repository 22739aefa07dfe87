/*
 * An immutable preview entry (uri, title, subtitle) that can cross processes; writeToParcel and
 * the Parcel constructor both use the order uri, title, subtitle.
 */
package com.miui.mishare.tap;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class TapPreviewBean implements Parcelable {
    private final Uri uri;
    private final String title;
    private final String subtitle;

    public TapPreviewBean(Uri uri, String title, String subtitle) {
        this.uri = uri;
        this.title = title;
        this.subtitle = subtitle;
    }

    protected TapPreviewBean(Parcel in) {
        // The Uri may come back null, because TapSendData builds previews from JSON with a null
        // uri.
        uri = in.readParcelable(Uri.class.getClassLoader());
        title = in.readString();
        subtitle = in.readString();
    }

    public String getSubtitle() {
        return subtitle;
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
        dest.writeParcelable(uri, flags);
        dest.writeString(title);
        dest.writeString(subtitle);
    }

    public static final Creator<TapPreviewBean> CREATOR = new Creator<TapPreviewBean>() {
        @Override
        public TapPreviewBean createFromParcel(Parcel in) {
            return new TapPreviewBean(in);
        }

        @Override
        public TapPreviewBean[] newArray(int size) {
            return new TapPreviewBean[size];
        }
    };
}
