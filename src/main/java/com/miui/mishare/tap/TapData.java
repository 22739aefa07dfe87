/*
 * Holds one tap-to-share item: its action, titles, sender, text, content, link and an optional
 * remote device, plus an icon for its package taken from the package manager. The string fields
 * and the remote device cross processes through writeToParcel and the Parcel constructor, which
 * must read in exactly the order written. The Context and both icons are never parcelled, so an
 * instance rebuilt from a parcel has none of them. Subclasses write and read their extra fields
 * after these.
 */
package com.miui.mishare.tap;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.miui.mishare.RemoteDevice;

import app.util2.MiShareLogger;

public class TapData implements Parcelable {
    protected String action;
    protected String packageName;
    protected String title;
    protected String subtitle;
    protected String sender;
    protected String senderName;
    protected String text;
    protected String content;
    protected String link;
    /**
     * Kept so that setPackageName can reload the icon; it is null in instances read from a parcel.
     */
    private Context context;
    protected RemoteDevice remoteDevice;
    private Drawable icon;
    /**
     * When set, getDisplayIcon prefers it over the package icon, which stays available through
     * getIcon.
     */
    private Drawable overrideIcon;

    /**
     * The icon is looked up right away; if the package is not installed, the error is logged and
     * icon stays null.
     */
    public TapData(Context context, String packageName) {
        this.packageName = packageName;
        this.context = context;
        loadIcon(context, packageName);
    }

    protected TapData(Parcel in) {
        action = in.readString();
        title = in.readString();
        subtitle = in.readString();
        packageName = in.readString();
        sender = in.readString();
        senderName = in.readString();
        text = in.readString();
        content = in.readString();
        link = in.readString();
        // A marker of 1 comes before the device only when writeToParcel had one; 0 means no
        // device, and remoteDevice stays null.
        if (in.readInt() == 1) {
            remoteDevice = in.readParcelable(RemoteDevice.class.getClassLoader());
        }
    }

    /**
     * A failed lookup is only logged, and any icon set earlier stays in place.
     */
    private void loadIcon(Context context, String packageName) {
        try {
            icon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TapData", "get icon error", e);
        }
    }

    public String getAction() {
        return action;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Drawable getDisplayIcon() {
        return overrideIcon == null ? icon : overrideIcon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLink() {
        return link;
    }

    public String getContent() {
        // A contact item with no content reports a count of one, so readers always get a JSON
        // object for contacts.
        if ((content == null) && "contact".equals(action)) {
            return "{\"count\":1}";
        }
        return content;
    }

    public String getPackageName() {
        return packageName;
    }

    public RemoteDevice getRemoteDevice() {
        MiShareLogger.debug("TapData", "getRemoteDevice:" + remoteDevice);
        return remoteDevice;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getText() {
        return text;
    }

    public String getSender() {
        return sender;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setOverrideIcon(Drawable overrideIcon) {
        this.overrideIcon = overrideIcon;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Changing the package also reloads the icon from the stored Context, which replaces any icon
     * given to setIcon unless the lookup fails.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
        loadIcon(context, packageName);
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }


    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order (action, title, subtitle, packageName and so on),
        // and the Parcel constructor reads them back by position in that same order.
        dest.writeString(action);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(packageName);
        dest.writeString(sender);
        dest.writeString(senderName);
        dest.writeString(text);
        dest.writeString(content);
        dest.writeString(link);
        // Writes the 1/0 marker that the Parcel constructor checks before it reads the device.
        if (remoteDevice != null) {
            dest.writeInt(1);
            dest.writeParcelable(remoteDevice, flags);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Creator<TapData> CREATOR = new Creator<TapData>() {
        @Override
        public TapData createFromParcel(Parcel in) {
            return new TapData(in);
        }

        @Override
        public TapData[] newArray(int size) {
            return new TapData[size];
        }
    };

    public void setSender(String sender) {
        this.sender = sender;
    }
}
