/*
 * A tap item being sent. The constructor records the calling UID and derives a first action from
 * the source package. Later calls fill in the details: setSendData, setText, setLink and
 * setPreviewsFromJson supply content, a list of previews and an over-size flag. setText can turn
 * an unknown action into browser, so it matters whether the action was set before the text. Only
 * the base fields, uri and uid are parcelled, with uri and uid written after TapData's fields.
 */
package com.miui.mishare.tap;

import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import android.text.TextUtils;

import com.miui.mishare.tapshare.TapSharePreviewBean;
import com.miui.mishare.tapshare.TapShareSendBean;

import app.util2.MiShareLogger;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TapSendData extends TapData {

    private Uri uri;
    private int uid;
    /**
     * True when the last text or link set was longer than 16384 bytes; setText and setLink each
     * overwrite it, so it reflects only the most recent of the two calls.
     */
    private boolean overSize;
    private ArrayList<TapPreviewBean> previews = new ArrayList<>();

    public TapSendData(Context context, String packageName) {
        super(context, packageName);
        // Inside a binder call this is the remote caller's UID; outside one it is this process's
        // own UID.
        uid = Binder.getCallingUid();
        action = resolveType(packageName);
        MiShareLogger.debug("TapSendData", "TapSendData: " + action);
    }

    public TapSendData(Parcel source) {
        super(source);
        // Read after the base fields, in the same order writeToParcel appends them.
        uri = source.readParcelable(Uri.class.getClassLoader());
        uid = source.readInt();
    }

    /**
     * Maps known source packages to action names: "com.miui.gallery" gives "gallery", either Wi-Fi
     * settings package gives "wifi", and any package not listed gives "unknown".
     */
    private static String resolveType(String packageName) {
        if (!"com.android.settings.wifi.list".equals(packageName) && !"com.android.settings.wifi.dialog".equals(packageName)) {
            if ("com.android.contacts".equals(packageName)) {
                return "contact";
            } else if (!"com.android.browser".equals(packageName) && !"com.mi.globalbrowser".equals(packageName) && !"com.mi.globalbrowser.debug".equals(packageName) && !"com.android.browser.debug".equals(packageName)) {
                if ("com.miui.gallery".equals(packageName)) {
                    return "gallery";
                } else {
                    return "com.android.soundrecorder".equals(packageName) ? "soundrecord" : "unknown";
                }
            } else {
                return "browser";
            }
        } else {
            return "wifi";
        }
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(uri, flags);
        dest.writeInt(uid);
    }

    public int getUid() {
        return uid;
    }

    public static final Creator<TapSendData> CREATOR = new Creator<TapSendData>() {
        @Override
        public TapSendData createFromParcel(Parcel in) {
            return new TapSendData(in);
        }

        @Override
        public TapSendData[] newArray(int size) {
            return new TapSendData[size];
        }
    };

    public boolean isOverSize() {
        return overSize;
    }


    public ArrayList<TapPreviewBean> getPreviews() {
        return previews;
    }

    /**
     * Empty input leaves the existing previews untouched. Otherwise the list is cleared first, so
     * a JSON error partway through keeps only the items parsed before it.
     */
    public void setPreviewsFromJson(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        try {
            previews.clear();
            JSONArray array = new JSONArray(jsonStr);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                if (item == null) {
                    continue;
                }
                // getString throws if a key is missing, which ends the loop through the catch
                // below.
                String title = item.getString("mTitle");
                String subTitle = item.getString("mSubTitle");
                // For example, [{"mTitle":"a","mSubTitle":""},{"mTitle":"b","mSubTitle":"c"}]
                // yields one preview, b/c, with a null uri.
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(subTitle)) {
                    continue; //过滤无效数据
                }
                TapPreviewBean bean = new TapPreviewBean(null, item.getString("mTitle"), item.getString("mSubTitle"));
                previews.add(bean);

            }
        } catch (JSONException e) {
            MiShareLogger.debugWithThrowable("TapSendData", "json error", e);
        }

    }


    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setSendData(TapShareSendBean sendBean) {
        subtitle = sendBean.getSubtitle();
        title = sendBean.getTitle();
        sender = sendBean.getSender();
        senderName = sendBean.getSenderName();
        uri = sendBean.getUri();
        content = sendBean.getContent();
        // Previews are replaced only when the bean supplies a list, and each element must be a
        // TapSharePreviewBean or the cast fails.
        if (sendBean.getPreviews() != null) {
            previews.clear();
            for (Object item : sendBean.getPreviews()) {
                TapSharePreviewBean previewBean = (TapSharePreviewBean) item;
                TapPreviewBean bean = new TapPreviewBean(previewBean.getUri(), previewBean.getTitle(), previewBean.getDescription());
                previews.add(bean);
                // at most three previews are kept
                if (previews.size() >= 3) {
                    break;
                }
            }
        }
        // An empty action keeps the one derived from the package name.
        if (!TextUtils.isEmpty(sendBean.getAction())) {
            action = sendBean.getAction();
        }
        MiShareLogger.info("TapSendData", "setSendData: " + sendBean);
    }

    @Override
    public void setAction(String action) {
        super.setAction(action);
        MiShareLogger.debug("TapSendData","setAction: "+action);
        if (!TextUtils.isEmpty(action)) {
            this.action = action;
        }
    }

    @Override
    public void setLink(String link) {
        super.setLink(link);
        overSize = link.getBytes(Charset.defaultCharset()).length > 16384;
        MiShareLogger.debug("TapSendData", "setLink| isOverSize: " + overSize);
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        overSize = text.getBytes(Charset.defaultCharset()).length > 16384;
        MiShareLogger.debug("TapSendData", "setText| isOverSize: " + overSize);
        // Non-empty text on an item whose package matched nothing becomes a browser share.
        if ("unknown".equals(action) && !TextUtils.isEmpty(text)) {
            this.action = "browser";
        }
    }

}
