/*
 * Implements the tap-share binder that apps use to register one send callback and then hand text,
 * links or URIs to OneHopInteraction. Registration checks caller authority, device provisioning
 * and whether OneHop is enabled, then stores a TapSendData for that package. The later send,
 * cancel and unregister calls act only when the calling uid matches the stored one. Only one
 * registration is held at a time, and a new one replaces the previous caller's data. mData is
 * volatile because binder calls arrive on binder threads.
 */
package com.miui.mishare.connectivity;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.RemoteException;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.tap.TapSendData;
import com.miui.mishare.tapshare.ITapShareSendCallback;
import com.miui.mishare.tapshare.ITapShareService;
import com.miui.mishare.tapshare.TapShareRegisterBean;
import com.miui.mishare.tapshare.TapShareSendBean;

import app.lyra.OneHopShareManager;

import app.util2.AuthUtil;
import app.util2.MiShareLogger;

import java.util.List;
import java.util.function.Consumer;

public class TapShareBinder extends ITapShareService.Stub {
    public static final String TAG = "TapShareBinder";

    private final TapShareSdkService mService;

    private volatile TapSendData mData = null;

    public TapShareBinder(TapShareSdkService service) {
        mService = service;
    }

    /**
     * Null means nothing is registered. Otherwise the uid stored at registration must equal
     * Binder.getCallingUid(), so an app cannot send through another app's registration.
     */
    private static boolean checkCaller(TapSendData data) {
        if (data == null) {
            MiShareLogger.warn(TAG, "checkCaller| not register callback yet");
            return false;
        }

        if (data.getUid() != Binder.getCallingUid()) {
            MiShareLogger.warn(TAG, "checkCaller| not same caller with register");
            return false;
        }

        return true;
    }

    /**
     * For com.miui.notes, errorCode 1 with a message containing "Empty note" gives 4. Every other
     * case gives 0, including a null package, other packages, and other codes or messages from
     * that package; for example, errorCode 2 from com.miui.notes gives 0.
     */
    private static int mapAppErrorToCancelReason(String packageName, int errorCode, String errorMsg) {
        if (packageName == null) {
            return 0;
        }

        // 仅识别便签应用的空便签错误
        if (packageName.equals("com.miui.notes")) {
            if (errorCode == 1 && errorMsg != null && errorMsg.contains("Empty note")) {
                return 4;
            } else {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Reads mData once into a local, so the uid check and the update use the same object even if
     * another thread registers or unregisters meanwhile. The bean is written into the stored data
     * before the consumer runs, so OneHopInteraction receives the latest send options.
     */
    private void updateSendData(TapShareSendBean tapShareSendBean, Consumer<TapSendData> consumer) {
        if (tapShareSendBean == null) {
            MiShareLogger.warn(TAG, "updateSendData| tapShareSendBean is null");
            return;
        }

        TapSendData data = mData;
        if (checkCaller(data)) {
            data.setSendData(tapShareSendBean);
            consumer.accept(data);
        }
    }

    @Override
    public void cancelSend(int errorCode, String errorMsg) throws RemoteException {
        // mData is read again after checkCaller. If it became null in between, pkg stays an empty
        // string, which maps to reason 0.
        if (checkCaller(mData)) {
            String pkg = "";
            if (mData != null) {
                pkg = mData.getPackageName();
            }

            int reason = mapAppErrorToCancelReason(pkg, errorCode, errorMsg);
            MiShareLogger.info(TAG, "cancelSend, pkg=" + pkg
                    + ", errorCode=" + errorCode + ", errorMsg=" + errorMsg
                    + ", cancelReason=" + reason);
            OneHopInteraction.getInstance().cancelTaskWithReason(reason);
        }
    }

    @Override
    public int getServiceVersion() throws RemoteException {
        // Fixed version number reported to client apps; it does not change with the calls made on
        // this binder.
        final int VERSION_CODE = 1;
        return VERSION_CODE;
    }

    @Override
    public void notifyHiddenTipsView() throws RemoteException {
        MiShareLogger.info(TAG, "notifyHiddenTipsView");
        // 开机向导未完成时不处理
        if (!SettingsUtils.isDeviceProvisioned(mService)) {
            MiShareLogger.warn(TAG, "current is in setup wizard page, ignore!");
            return;
        }
        OneHopInteraction.getInstance().releaseLogger();
    }

    @Override
    public void notifyShowTipsView() throws RemoteException {
        MiShareLogger.info(TAG, "notifyShowTipsView");
        // 校验调用方权限
        if (!AuthUtil.isAuthorized(mService.getApplicationContext(), Binder.getCallingUid())) {
            MiShareLogger.warn(TAG, "current app authority check failed!");
            return;
        }
        // 开机向导未完成时不处理
        if (!SettingsUtils.isDeviceProvisioned(mService)) {
            MiShareLogger.warn(TAG, "current is in setup wizard page, not show tips view!");
            return;
        }
        // 获取调用者的包名
        PackageManager packageManager = MiShareApplication.getInstance().getPackageManager();
        String callingPackage = packageManager.getNameForUid(Binder.getCallingUid());
        MiShareLogger.info(TAG, "notifyShowTipsView, callingPackage: " + callingPackage);
        if (!OneHopShareManager.isOneHopEnabled(MiShareApplication.getInstance())) {
            return;
        }
        // 未被排除的应用才显示提示
        if (callingPackage != null) {
            // Skipped when SettingsUtils reports tips already shown for this package. A null name
            // from getNameForUid also skips it. Otherwise showing is handed off to logInBackground
            // with the package name.
            if (!SettingsUtils.isTapTipsShowed(MiShareApplication.getInstance(), callingPackage)) {
                MiShareLogger.info(TAG, "show tips view! show page: " + callingPackage);
                OneHopInteraction.getInstance().logInBackground(callingPackage);
            }
        }
    }

    @Override
    public void registerTapShareSendCallback(ITapShareSendCallback cb, String packageName)
            throws RemoteException {
        MiShareLogger.info(TAG, "registerTapShareSendCallback packageName: " + packageName);
        // This entry point registers with a null bean, so it always takes the page-based
        // registration path.
        registerTapShareSendCallbackV2(cb, packageName, null);
    }

    @Override
    public void registerTapShareSendCallbackV2(ITapShareSendCallback cb, String packageName, TapShareRegisterBean bean)
            throws RemoteException {
        MiShareLogger.info(TAG, "registerTapShareSendCallbackV2 packageName: " + packageName);
        // 校验调用方权限
        if (!AuthUtil.isAuthorized(mService.getApplicationContext(), Binder.getCallingUid())) {
            MiShareLogger.warn(TAG, "current app authority check failed!");
            return;
        }
        // 开机向导未完成时不处理
        if (!SettingsUtils.isDeviceProvisioned(mService)) {
            MiShareLogger.warn(TAG, "current is in setup wizard page, not allow register!");
            return;
        }
        if (!OneHopShareManager.isOneHopEnabled(mService)) {
            MiShareLogger.info(TAG, "OneHop is disabled");
            return;
        }
        // The registration is overwritten before the callback mode is chosen, so from here on the
        // new package's uid is the only one checkCaller accepts.
        if (mData != null) {
            MiShareLogger.warn(TAG, "has already register, pre register will be replaced");
        }
        mData = new TapSendData(mService, packageName);
        String pkg = packageName;
        int item;
        // The bean's item list picks the callback mode. Items exactly {0,1} give mode 3. A single
        // item 1 gives mode 2, and any other single item gives mode 1; for example, [0] gives 1
        // and [1] gives 2. Any other list (empty, two items that are not 0 and 1, or more than
        // two) falls back to page registration for pkg.
        if (bean != null) {
            if (bean.getItems().size() == 2
                    && bean.getItems().contains(1)
                    && bean.getItems().contains(0)) {
                OneHopInteraction.getInstance().registerTapCallback(
                        cb, 3, bean.isStateActive());
            } else if (bean.getItems().size() == 1) {
                if (bean.getItems().contains(1)) {
                    item = 2;
                } else {
                    item = 1;
                }
                OneHopInteraction.getInstance().registerTapCallback(
                        cb, item, bean.isStateActive());
            } else {
                OneHopInteraction.getInstance().registerTapCallbackForPage(cb, pkg);
            }
        } else {
            OneHopInteraction.getInstance().registerTapCallbackForPage(cb, pkg);
        }
    }

    @Override
    public void sendByLinkAndUris(String link, List<Uri> uris, TapShareSendBean tapShareSendBean)
            throws RemoteException {
        MiShareLogger.info(TAG, "sendByLinkAndUris, link: " + link + "file size:"
                + (uris == null ? 0 : uris.size()));
        updateSendData(tapShareSendBean,
                sendData -> OneHopInteraction.getInstance().addTapLinkAndUris(link, uris, sendData));
    }

    @Override
    public void sendByString(String text, TapShareSendBean tapShareSendBean) throws RemoteException {
        updateSendData(tapShareSendBean,
                sendData -> OneHopInteraction.getInstance().addTapText(text, sendData));
    }

    @Override
    public void sendByUris(List<Uri> uris, TapShareSendBean tapShareSendBean)
            throws RemoteException {
        MiShareLogger.info(TAG, "sendByUris, file size: " + (uris == null ? 0 : uris.size()));
        updateSendData(tapShareSendBean,
                sendData -> OneHopInteraction.getInstance().addTapUris(uris, sendData));
    }

    @Override
    public void unregisterTapShareSendCallback(ITapShareSendCallback cb) throws RemoteException {
        MiShareLogger.info(TAG, "unregisterTapShareSendCallback");
        // 开机向导未完成时不处理
        if (!SettingsUtils.isDeviceProvisioned(mService)) {
            MiShareLogger.warn(TAG, "current is in setup wizard page, not allow unregister!");
            return;
        }
        // Only the registered uid can unregister. mData is cleared before the callback is removed,
        // so later send calls from that app fail checkCaller.
        if (checkCaller(mData)) {
            mData = null;
            OneHopInteraction.getInstance().unregisterTapCallback(cb);
        }
    }
}
