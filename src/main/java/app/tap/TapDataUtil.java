/*
 * Converts tap-to-share data between incoming Android intents, outgoing file-send protobuf
 * requests and received payloads. On the send side, buildTapSendData pulls share extras from the
 * intent nested in the caller's extras into a TapSendData. updateSendRequest then copies that
 * object's non-empty fields into a FileSendRequest builder, choosing which action field to fill
 * from the device type and the action. On the receive side, helpers classify a TapData by its
 * action string and parse the JSON in its content or text fields for contacts, Wi-Fi and sound
 * recordings. The class holds no fields, so calls share no state, and most JSON parse failures are
 * logged and turned into default values.
 */
package app.tap;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.onehop.SendCallbackContainer;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.file.ThumbInfo;
import com.miui.mishare.message.proto.FileSendRequestOuterClass;
import com.miui.mishare.tap.TapData;
import com.miui.mishare.tap.TapRecvData;
import com.miui.mishare.tap.TapSendData;
import com.miui.mishare.view.IntentBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TapDataUtil {

    /**
     * Copies each non-empty TapSendData field into the builder, and an empty or null string leaves
     * that builder field unset. Several fields change name on the way: subtitle goes to
     * ExtendParam, title to AndroidAction, content to Param, sender to Title and senderName to
     * SubTitle.
     */
    private static void fillSendRequest(FileSendRequestOuterClass.FileSendRequest.Builder builder, TapSendData tapSendData, boolean useActionV1) {
        if (!TextUtils.isEmpty(tapSendData.getPackageName())) {
            builder.setPkgName(tapSendData.getPackageName());
        }
        // Receivers that accept the V1 action get it there, all others get ActionV2
        if (useActionV1) {
            if (!TextUtils.isEmpty(tapSendData.getAction())) {
                builder.setAction(tapSendData.getAction());
            }
        } else {
            if (!TextUtils.isEmpty(tapSendData.getAction())) {
                builder.setActionV2(tapSendData.getAction());
            }
        }
        if (!TextUtils.isEmpty(tapSendData.getLink())) {
            builder.setLink(tapSendData.getLink());
        }
        if (!TextUtils.isEmpty(tapSendData.getSubtitle())) {
            builder.setExtendParam(tapSendData.getSubtitle());
        }
        if (!TextUtils.isEmpty(tapSendData.getTitle())) {
            builder.setAndroidAction(tapSendData.getTitle());
        }
        if (!TextUtils.isEmpty(tapSendData.getContent())) {
            builder.setParam(tapSendData.getContent());
        }
        // When the data is marked oversize, text, sender and sender name are left out of the
        // request, while every field above is still copied.
        if (!tapSendData.isOverSize()) {
            if (!TextUtils.isEmpty(tapSendData.getText())) {
                builder.setText(tapSendData.getText());
            }
            if (!TextUtils.isEmpty(tapSendData.getSender())) {
                builder.setTitle(tapSendData.getSender());
            }
            if (!TextUtils.isEmpty(tapSendData.getSenderName())) {
                builder.setSubTitle(tapSendData.getSenderName());
            }
        }
    }

    /**
     * Null data leaves the builder untouched. Otherwise the method only picks the action field and
     * hands the work to fillSendRequest.
     */
    public static void updateSendRequest(FileSendRequestOuterClass.FileSendRequest.Builder builder, TapSendData tapSendData, RemoteDevice remoteDevice) {
        boolean useActionV1;
        if (tapSendData == null) {
            MiShareLogger.debug("TapDataUtil", "tapSendData null will not update");
            return;
        }
        // V1 is used for any device that is not a hyper-connect type, and for browser, wifi and
        // note actions on such devices. For example, a gallery action sent to a hyper-connect
        // device gives useActionV1 false, so it goes only into ActionV2.
        if (!DeviceUtil.isHyperConnectType(remoteDevice) || "browser".equals(tapSendData.getAction()) || "wifi".equals(tapSendData.getAction()) || "note".equals(tapSendData.getAction())) {
            useActionV1 = true;
        } else {
            MiShareLogger.debug("TapDataUtil", "action" + tapSendData.getAction() + "to ios not support actionV1");
            useActionV1 = false;
        }
        fillSendRequest(builder, tapSendData, useActionV1);
    }

    /**
     * Returns null unless the intent carries an Intent under EXTRA_INTENT and a non-empty
     * sourcePackageName extra. In that case it returns a TapSendData for that package, filled only
     * with the fields whose extras pass the checks below.
     */
    public static TapSendData buildTapSendData(Intent intent) {
        Intent sharedIntent;
        String title;
        String subtitle;
        Uri uri;
        String internalParam;
        String extendParam;
        String receiveAction;
        TapSendData tapSendData = null;
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // The nested extra is checked for null and for its type before the cast, so an extra
            // of the wrong type yields null rather than a ClassCastException.
            if (extras != null && extras.getParcelable("android.intent.extra.INTENT") != null && (extras.getParcelable("android.intent.extra.INTENT") instanceof Intent)) {
                sharedIntent = (Intent) extras.getParcelable("android.intent.extra.INTENT");
                MiShareLogger.debug("TapDataUtil", "bundle:" + extras);
                String packageName = intent.getStringExtra("sourcePackageName");
                if (!TextUtils.isEmpty(packageName)) {
                    TapSendData newData = new TapSendData(MiShareApplication.getInstance(), packageName);
                    boolean tapShareSupport = sharedIntent.getBooleanExtra("xiaomi.tap.share.SUPPORT", false);
                    String action = sharedIntent.getStringExtra("xiaomi.share.action");
                    String link = sharedIntent.getStringExtra("xiaomi.share.LINK");
                    MiShareLogger.debug("TapDataUtil", "action:" + action + ", link:");
                    // Action and link are stored only as a pair, so if either one is empty,
                    // neither is set.
                    if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(link)) {
                        newData.setAction(action);
                        newData.setLink(link);
                    }
                    // For these two browser packages the shared URL becomes the text, which
                    // fillSendRequest sends only when the data is not oversize.
                    if ("com.android.browser".equals(packageName) || "com.mi.globalbrowser".equals(packageName)) {
                        String url = sharedIntent.getStringExtra("com.miui.share.extra.url");
                        if (!TextUtils.isEmpty(url)) {
                            newData.setText(url);
                        }
                    }
                    // The tap-share extras are read only when the shared intent opts in and the
                    // package is a listed browser or a link was supplied. For example, an opt-in
                    // from another package without a link keeps only the fields set above.
                    if (tapShareSupport) {
                        if (SendCallbackContainer.browserPackages.contains(packageName) || !TextUtils.isEmpty(link)) {
                            title = sharedIntent.getStringExtra("xiaomi.tap.share.TITLE");
                            subtitle = sharedIntent.getStringExtra("xiaomi.tap.share.SUBTITLE");
                            uri = sharedIntent.getParcelableExtra("xiaomi.tap.share.THUMBNAIL_URI");
                            internalParam = sharedIntent.getStringExtra("xiaomi.tap.share.INTERNAL_PARAM");
                            extendParam = sharedIntent.getStringExtra("xiaomi.tap.share.EXTEND_PARAM");
                            receiveAction = sharedIntent.getStringExtra("xiaomi.tap.share.RECEIVE_ACTION");
                            String previewsJson = sharedIntent.getStringExtra("xiaomi.tap.share.MULTIPLE_PREVIEW_INFO");
                            // The extras are stored under other names: TITLE becomes sender,
                            // SUBTITLE senderName, INTERNAL_PARAM content, EXTEND_PARAM subtitle
                            // and RECEIVE_ACTION title. fillSendRequest renames them again when it
                            // builds the request.
                            newData.setSender(title);
                            newData.setSenderName(subtitle);
                            newData.setUri(uri);
                            newData.setContent(internalParam);
                            newData.setSubtitle(extendParam);
                            newData.setTitle(receiveAction);
                            newData.setPreviewsFromJson(previewsJson);
                        } else {
                            MiShareLogger.debug("TapDataUtil", "tapShareSupport| but packageName not support");
                        }
                    }
                    tapSendData = newData;
                }
            }
        }
        String logMessage = tapSendData != null ? "tapSendData action " + tapSendData.getAction() : "tapSendData == null ";
        MiShareLogger.debug("TapDataUtil", logMessage);
        return tapSendData;
    }

    /**
     * Reads record_duration in seconds from the request's JSON param and formats it as hh:mm:ss.
     * If a thumbnail can be built from that text, it is appended to thumbs. A missing or malformed
     * duration is logged and adds nothing.
     */
    public static void addRecordThumb(FileSendRequestOuterClass.FileSendRequest fileSendRequest, FileInfo fileInfo, TapRecvData tapRecvData, List<ThumbInfo> thumbs) {
        String param = fileSendRequest.getParam();
        String durationText = "";
        try {
            // Hours do not wrap at 24, so 3725 seconds gives 01:02:05 and 90000 seconds gives
            // 25:00:00.
            Duration duration = Duration.ofSeconds(new JSONObject(param).getInt("record_duration"));
            long hours = duration.toHours();
            long minutesPart = duration.toMinutesPart();
            long secondsPart = duration.toSecondsPart();
            durationText = String.format("%02d:%02d:%02d", hours, minutesPart, secondsPart);
        } catch (JSONException e) {
            MiShareLogger.debugWithThrowable("TapDataUtil", "record_duration", e);
        }
        // durationText stays empty only when parsing failed, so that case creates no thumb.
        if (!TextUtils.isEmpty(durationText)) {
            ThumbInfo thumbInfo = ThumbnailUtil.createTapShareThumb(MiShareApplication.getInstance(), null, tapRecvData.getDisplayIcon(), fileInfo.name, durationText, fileSendRequest.getPkgName());
            // A null result from createTapShareThumb is dropped without being added.
            if (thumbInfo != null) {
                MiShareLogger.debug("TapDataUtil", "thumb != null");
                thumbs.add(thumbInfo);
            }
        }
    }

    /**
     * Replaces the received data's text with a JSON object whose path array repeats the recorder
     * directory once per record. With exactly one record, the content is also set to type 0.
     */
    public static void rewriteRecordParam(TapRecvData tapRecvData, int recordCount) {
        if (recordCount == 1) {
            tapRecvData.setContent("{\"type\":0}");
        }
        // A recordCount of 2 yields two identical path entries, and 0 or a negative count yields
        // an empty array.
        JSONArray jSONArray = new JSONArray();
        for (int i = 0; i < recordCount; i++) {
            jSONArray.put("/storage/emulated/0/MIUI/sound_recorder");
        }
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("path", jSONArray);
            tapRecvData.setText(jSONObject.toString());
        } catch (JSONException e) {
            MiShareLogger.warnWithThrowable("TapDataUtil", "reWriteParam", e);
        }
    }

    /**
     * Reads count from the content JSON. A missing key or unparsable content is logged and returns
     * 1, the same default that getContactAction uses for count.
     */
    public static int getContactCount(com.miui.mishare.tap.TapData data) {
        try {
            JSONObject jSON = new JSONObject(data.getContent());
            return jSON.getInt("count");
        } catch (JSONException e) {
            MiShareLogger.errorWithThrowable("TapDataUtil", "getContactCount", e);
            return 1;
        }
    }

    /**
     * foreground selects the foreground action over the background one. An empty stored action
     * falls back: foreground with count 1 gives DETAIL, foreground with any other count gives
     * PICKER, background gives BACKGROUND.
     */
    public static String getContactAction(com.miui.mishare.tap.TapData data, boolean foreground) {
        String detailAction = "android.intent.action.IMPORT_VCARD_CONTACTS_FOREGROUND_DETAIL";
        String action = "";
        try {
            try {
                JSONObject jSON = new JSONObject(data.getContent());
                // getString throws when the key is absent, so a missing action goes to the catch
                // below. Only an action that is present but empty reaches the fallback here.
                action = foreground ? jSON.getString("foregroundAction") : jSON.getString("backgroundAction");
                // optInt treats a missing count as 1, so an empty foreground action with no count
                // gives DETAIL.
                int count = jSON.optInt("count", 1);
                if (action.isEmpty()) {
                    if (foreground) {
                        if (count == 1) {
                            action = detailAction;
                        } else {
                            action = "android.intent.action.IMPORT_VCARD_CONTACTS_FOREGROUND_PICKER";
                        }
                    } else {
                        action = "android.intent.action.IMPORT_VCARD_CONTACTS_BACKGROUND";
                    }
                }
            } catch (JSONException e) {
                // When parsing fails the count is unknown, so the foreground case falls back to
                // DETAIL and never to PICKER.
                MiShareLogger.errorWithThrowable("TapDataUtil", "getContactAction", e);
                if (action.isEmpty()) {
                    if (foreground) {
                        action = detailAction;
                    } else {
                        action = "android.intent.action.IMPORT_VCARD_CONTACTS_BACKGROUND";
                    }
                }
            }
            return action;
        } catch (Throwable t) {
            if (action.isEmpty()) {
                if (foreground) {
                    action = detailAction;
                } else {
                    action = "android.intent.action.IMPORT_VCARD_CONTACTS_BACKGROUND";
                }
            }
            throw t;
        }
    }

    /**
     * These action predicates return false for null data and compare the action string
     * case-sensitively.
     */
    public static boolean isWifi(com.miui.mishare.tap.TapData data) {
        return data != null && "wifi".equals(data.getAction());
    }

    public static boolean isBrowser(com.miui.mishare.tap.TapData data) {
        return data != null && "browser".equals(data.getAction());
    }

    public static boolean isGallery(com.miui.mishare.tap.TapData data) {
        return data != null && "gallery".equals(data.getAction());
    }

    public static boolean isContact(com.miui.mishare.tap.TapData data) {
        return data != null && "contact".equals(data.getAction());
    }

    public static boolean isSoundRecord(com.miui.mishare.tap.TapData data) {
        return data != null && "soundrecord".equals(data.getAction());
    }

    public static boolean isNote(com.miui.mishare.tap.TapData data) {
        return data != null && "note".equals(data.getAction());
    }

    /**
     * Reads enableShare from the text JSON. An absent key or unparsable text gives false.
     */
    public static boolean isWifiShareable(com.miui.mishare.tap.TapData data) {
        try {
            JSONObject jSON = new JSONObject(data.getText());
            return jSON.optBoolean("enableShare");
        } catch (JSONException e) {
            MiShareLogger.errorWithThrowable("TapDataUtil", "isWifiShareAble", e);
            return false;
        }
    }

    /**
     * A missing ssid or unparsable text is logged and returns an empty string instead of throwing.
     */
    public static String getWifiName(com.miui.mishare.tap.TapData data) {
        try {
            JSONObject jSON = new JSONObject(data.getText());
            return jSON.getString("ssid");
        } catch (JSONException e) {
            MiShareLogger.errorWithThrowable("TapDataUtil", "getWifiName", e);
            return "";
        }
    }

    /**
     * Returns an empty list unless the data is a sound-record share and the recorder package is
     * installed and handles the tap_share intent for audio. Otherwise the list is filled from the
     * path array in the content JSON.
     */
    public static ArrayList<String> getRecordPaths(com.miui.mishare.tap.TapData data) {
        ArrayList<String> paths;
        paths = new ArrayList<String>();
        String soundRecorderPackage = "com.android.soundrecorder";
        if (isSoundRecord(data) && MiShareUtils.isPackageInstalled(MiShareApplication.getInstance(), soundRecorderPackage)) {
            Intent intent = new Intent("android.intent.action.tap_share");
            intent.setPackage(soundRecorderPackage);
            intent.setType("audio/*");
            // A recorder with no handler for this action is logged as old, and no paths are
            // returned.
            if (IntentBuilder.isIntentAvailable(MiShareApplication.getInstance(), intent)) {
                try {
                    JSONArray jSONArray = new JSONObject(data.getContent()).getJSONArray("path");
                    for (int i = 0; i < jSONArray.length(); i++) {
                        paths.add(jSONArray.getString(i));
                    }
                } catch (JSONException | NullPointerException e) {
                    MiShareLogger.errorWithThrowable("TapDataUtil", "getRecordPath", e);
                }
            } else {
                MiShareLogger.debug("TapDataUtil", "record is old");
            }
        }
        return paths;
    }
}
