package com.miui.mishare.tapshare;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * What a caller of the tap-share service sends along with its content: the card texts, the
 * sending app, the link and up to a few previews. Fields travel in this order: title, subtitle,
 * content, action, sender, senderName, uri, previews.
 */
public class TapShareSendBean implements Parcelable {
    private final String title;
    private final String subtitle;
    private final String content;
    private final String action;
    private final String sender;
    private final String senderName;
    private final Uri uri;
    private final List<TapSharePreviewBean> previews;

    protected TapShareSendBean(Parcel in) {
        title = in.readString();
        subtitle = in.readString();
        content = in.readString();
        action = in.readString();
        sender = in.readString();
        senderName = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        // A null list was written as -1 and reads back as null.
        previews = in.createTypedArrayList(TapSharePreviewBean.CREATOR);
    }

    public static final Creator<TapShareSendBean> CREATOR = new Creator<TapShareSendBean>() {
        @Override
        public TapShareSendBean createFromParcel(Parcel in) {
            return new TapShareSendBean(in);
        }

        @Override
        public TapShareSendBean[] newArray(int size) {
            return new TapShareSendBean[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getContent() {
        return content;
    }

    public String getAction() {
        return action;
    }

    public String getSender() {
        return sender;
    }

    public String getSenderName() {
        return senderName;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * May be null when the caller sent no previews.
     */
    public List<TapSharePreviewBean> getPreviews() {
        return previews == null ? null : new ArrayList<>(previews);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(content);
        dest.writeString(action);
        dest.writeString(sender);
        dest.writeString(senderName);
        dest.writeParcelable(uri, flags);
        dest.writeTypedList(previews);
    }

    @Override
    public String toString() {
        return "TapShareSendBean{title=" + title + ", subtitle=" + subtitle + ", action=" + action
                + ", sender=" + sender + ", senderName=" + senderName + ", uri=" + uri
                + ", previews=" + (previews == null ? 0 : previews.size()) + "}";
    }
}
