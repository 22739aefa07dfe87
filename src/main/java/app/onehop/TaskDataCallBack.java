/*
 * Bridges a one-tap send to whichever app-side source supplies the data: a system share callback,
 * a tap-share callback, a one-hop callback, or a share Intent parsed on a background thread.
 * getSendData picks the source, using the intent path whenever an Intent is present and otherwise
 * trying the tap-share callback before the one-hop one. A RemoteException from a preferred
 * callback makes it fall back to the next. Parsed intent content is pushed into the
 * OneHopInteraction singleton as text, tap URIs or files, and cancelSend and notifySendResult
 * report back through the same callbacks.
 */
package app.onehop;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import app.tap.TapDataUtil;

import com.miui.mishare.IOneHopSendCallback;
import com.miui.mishare.ISystemTapShareSendCallback;
import com.miui.mishare.MiShareApplication;
import com.miui.mishare.connectivity.OneHopInteraction;
import com.miui.mishare.tap.TapSendData;
import com.miui.mishare.tapshare.ITapShareSendCallback;

import app.util2.FileUtils;
import app.util2.MiShareLogger;
import app.util2.SecurityShareUtils;
import app.util2.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class TaskDataCallBack {

    private final ITapShareSendCallback tapShareCallback;
    private final IOneHopSendCallback oneHopCallback;
    private final Intent intent;
    private final OneHopInteraction shareManager;
    private final ISystemTapShareSendCallback systemShareCallback;

    public TaskDataCallBack(SendCallbackContainer container) {
        this.tapShareCallback = container.getTapCallback();
        this.oneHopCallback = container.getOneHopCallback();
        this.intent = container.getIntent();
        this.systemShareCallback = container.getSystemCallback();
        this.shareManager = OneHopInteraction.getInstance();
    }

    private void postParseIntent() {
        // Parsing runs on ThreadUtils' executor so the caller returns at once; results reach
        // shareManager, not the caller.
        ThreadUtils.execute(this::parseIntentData);
    }

    private void parseIntentData() {
        if (this.intent == null) {
            MiShareLogger.debug("TaskDataCallBack", "getSendDataFromIntent| intent is null");
            return;
        }
        // May be null; the tap-share branches below are then skipped and only the plain file path
        // runs.
        TapSendData build = TapDataUtil.buildTapSendData(this.intent);
        Bundle extras = this.intent.getExtras();
        // The content is read from an Intent nested under EXTRA_INTENT, so a share intent without
        // that wrapper produces nothing.
        if (extras == null || extras.getParcelable("android.intent.extra.INTENT") == null || !(extras.getParcelable("android.intent.extra.INTENT") instanceof Intent)) {
            MiShareLogger.debug("TaskDataCallBack", "getSendDataFromIntent| extraIntent is null");
            return;
        }
        Intent intent = (Intent) extras.getParcelable("android.intent.extra.INTENT");
        ClipData clipData = intent.getClipData();
        if (clipData == null) {
            MiShareLogger.debug("TaskDataCallBack", "getSendDataFromIntent| data is null");
            return;
        }
        // Applies only when the nested intent carries the tap-share flag. A source outside
        // browserPackages with no link falls through to plain files. The two named browser
        // packages send their text if it is non-empty, else fall through. Any other accepted
        // source sends its clip URIs as tap URIs if there is at least one.
        if (intent.getBooleanExtra("xiaomi.tap.share.SUPPORT", false) && build != null) {
            MiShareLogger.debug("TaskDataCallBack", "tapShareSupport| sourcePackageName:" + build.getPackageName());
            if (!SendCallbackContainer.browserPackages.contains(build.getPackageName()) && TextUtils.isEmpty(build.getLink())) {
                MiShareLogger.debug("TaskDataCallBack", "tapShareSupport| but packageName not support");
            } else if ("com.android.browser".equals(build.getPackageName()) || "com.mi.globalbrowser".equals(build.getPackageName())) {
                if (!TextUtils.isEmpty(build.getText())) {
                    this.shareManager.addTapText(build.getText(), build);
                    return;
                }
            } else {
                ArrayList tapUris = new ArrayList();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    if (item != null && item.getUri() != null) {
                        tapUris.add(item.getUri());
                    }
                }
                if (!tapUris.isEmpty()) {
                    this.shareManager.addTapUris(tapUris, build);
                    return;
                }
            }
        }
        // Fallback for every case that did not return above; items with no URI are skipped.
        ArrayList uris = new ArrayList();
        for (int i = 0; i < clipData.getItemCount(); i++) {
            ClipData.Item item = clipData.getItemAt(i);
            if (item != null && item.getUri() != null) {
                uris.add(item.getUri());
            }
        }
        // Only the first three URIs go to addSecurityFiles: with 5 items min(5, 3) = 3 gives
        // indices 0 to 2, and with none it is an empty list.
        this.shareManager.addSecurityFiles(CollectionUtils.unmodifiableCopy(uris.subList(0, Math.min(uris.size(), 3))), build);
        // cleanImageInfo gets its own copy so uris stays intact as the fallback below.
        List<Uri> cleanImageInfo = SecurityShareUtils.cleanImageInfo(new ArrayList(uris));
        // If cleaning yields nothing, or the first cleaned URI has no file params, the original
        // list is sent instead.
        if (cleanImageInfo.isEmpty() || FileUtils.getFileParams(MiShareApplication.getInstance(), cleanImageInfo.get(0)) == null) {
            MiShareLogger.warn("TaskDataCallBack", "cleanImageInfo failed");
            this.shareManager.addFiles(uris, build);
            return;
        }
        MiShareLogger.debug("TaskDataCallBack", "cleanImageInfo success");
        this.shareManager.addFiles(cleanImageInfo, build);
    }

    public void cancelSend() {
        // The one-hop callback is tried first and, when it succeeds, the tap-share callback is not
        // told; a RemoteException or NoSuchMethodError from it falls through to the tap-share
        // cancel.
        if (null != this.oneHopCallback) {
            try {
                MiShareLogger.debug("TaskDataCallBack", "onCancelSend");
                this.oneHopCallback.onCancelSend();
                return;
            } catch (RemoteException | NoSuchMethodError e) {
                MiShareLogger.errorWithThrowable("TaskDataCallBack", "onCancelSend", e);
            }
        }

        if (null != this.tapShareCallback) {
            try {
                MiShareLogger.debug("TaskDataCallBack", "onTapShareCancel");
                this.tapShareCallback.onTapShareCancel();
            } catch (RemoteException e) {
                MiShareLogger.errorWithThrowable("TaskDataCallBack", "onTapShareCancel", e);
            }
        }
    }

    public void getSendData(String packageName, int deviceVersion) {
        if (intent != null) {
            // Only an intent carrying CHOOSER_ADDITIONAL_CONTENT_URI, with a system callback
            // present, asks the callback for data; a RemoteException there falls back to parsing
            // the intent.
            boolean isDataMutable = intent.hasExtra("android.intent.extra.CHOOSER_ADDITIONAL_CONTENT_URI");
            MiShareLogger.debug("TaskDataCallBack", "getSystemShareSendData| isDataMutable: " + isDataMutable + ", hasCallback: " + (systemShareCallback != null));
            if (isDataMutable && systemShareCallback != null) {
                try {
                    MiShareLogger.debug("TaskDataCallBack", "getSystemShareSendData from callback");
                    systemShareCallback.onGetSystemData();
                    return;
                } catch (RemoteException e) {
                    MiShareLogger.errorWithThrowable("TaskDataCallBack", "getSystemShareSendData from callback", e);
                }
            }
            MiShareLogger.debug("TaskDataCallBack", "getSystemShareSendData");
            postParseIntent();
        } else {
            if (tapShareCallback != null) {
                try {
                    // Version 1 and up gets the V2 request with the device platform in a Bundle; a
                    // RemoteException from the version check or the send skips the return and
                    // tries the one-hop callback.
                    if (tapShareCallback.getSdkVersion() >= 1) {
                        MiShareLogger.debug("TaskDataCallBack", "getTapShareSendData v2");
                        Bundle bundle = new Bundle();
                        bundle.putInt("key_device_platform", deviceVersion);
                        tapShareCallback.onTapShareSendV2(bundle);
                    } else {
                        MiShareLogger.debug("TaskDataCallBack", "getTapShareSendData");
                        tapShareCallback.onTapShareSend();
                    }
                    return;
                } catch (RemoteException e) {
                    MiShareLogger.errorWithThrowable("TaskDataCallBack", "getSendData", e);
                }
            }
            if (oneHopCallback != null) {
                try {
                    MiShareLogger.debug("TaskDataCallBack", "getOneHopSendData");
                    oneHopCallback.onOneHopSend(packageName);
                } catch (RemoteException e) {
                    MiShareLogger.errorWithThrowable("TaskDataCallBack", "getSendData", e);
                }
            }
        }
    }

    public void notifySendResult(int code) {
        if (tapShareCallback != null) {
            try {
                MiShareLogger.debug("TaskDataCallBack", "notifySendResult");
                // Results go only to a tap-share callback reporting SDK version 2 or more;
                // otherwise nothing is sent.
                if (tapShareCallback.getSdkVersion() >= 2) {
                    tapShareCallback.onSendResult(code);
                }
            } catch (RemoteException e) {
                MiShareLogger.errorWithThrowable("TaskDataCallBack", "onTapShareCancel", e);
            }
        }
    }
}
