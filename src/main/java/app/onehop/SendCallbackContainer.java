/*
 * Holds what drives the current outgoing share (a one-hop callback, a tap-share callback, a system
 * tap-share callback and the share-sheet intent) and keeps the share-state holder in step with
 * them. Each setter stores its value, watches the callback's binder for death, and most report
 * state 3 when hasActiveCallback holds and 1 otherwise. Clears and reset call updateStatus, which
 * exits the share state once no one-hop callback, tap callback or intent remains. A binder death
 * clears the matching slot as if its clear method had been called. supportsTapShare records the
 * source package that setIntent and refreshTips later use for the tips page, so it must run before
 * setIntent for tips to show.
 */
package app.onehop;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.miui.mishare.IOneHopSendCallback;
import com.miui.mishare.ISystemTapShareSendCallback;
import com.miui.mishare.MiShareApplication;
import com.miui.mishare.connectivity.OneHopInteraction;
import com.miui.mishare.connectivity.SettingsUtils;
import com.miui.mishare.tapshare.ITapShareSendCallback;

import app.lyra.OneHopShareManager;
import app.lyra.ShareStateCallback;

import app.util2.MiShareLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

public class SendCallbackContainer {
    /**
     * Share-state holder from the OneHopShareManager singleton; only enterShareState and
     * exitShareState are called on it.
     */
    private final ShareStateCallback sessionState;
    private final OneHopInteraction host;

    /**
     * Maps interface descriptor to DeathWatcher, so each callback kind has at most one watch;
     * death notices come on a binder thread, and the concurrent map lets them remove entries
     * beside the main code.
     */
    private final Map binderWatchers;
    /**
     * True only when setTapCallbackFrom saw an exempt package; it is one of the two ways a tap
     * callback can count as active.
     */
    private boolean tapShareActive;
    /**
     * A tap callback from one of these packages counts as active at once.
     */
    public static final List exemptPackages = Arrays.asList("com.android.settings.wifi.dialog", "com.miui.mishare.tapsharedemo");
    /**
     * When the wrapped intent declares tap-share support, a source in this list passes
     * supportsTapShare without any URI check.
     */
    public static final List browserPackages = Arrays.asList("com.android.contacts", "com.android.browser", "com.mi.globalbrowser", "com.android.soundrecorder");
    /**
     * Written by supportsTapShare and getSystemSharePkgName, read by setIntent and refreshTips,
     * and cleared by reset.
     */
    private String sourcePackage;
    private IOneHopSendCallback oneHopCallback;
    /**
     * Set by each setter except setSystemCallback and never cleared.
     */
    private String tipText;
    private ITapShareSendCallback tapCallback;
    private Intent intent;
    private ISystemTapShareSendCallback systemCallback;
    /**
     * Mode given to setTapCallback; 2 or above counts as active in hasActiveCallback, and
     * setTapCallbackFrom leaves it unchanged.
     */
    private int tapShareMode;

    public SendCallbackContainer(OneHopInteraction host) {
        this.host = host;
        this.sessionState = OneHopShareManager.getInstance(MiShareApplication.getInstance());
        this.binderWatchers = new ConcurrentHashMap();
    }

    private void bindDeathWatch(String descriptor, IBinder binder) {
        MiShareLogger.debug("SendCallBackContainer", "bindCallbackDeath: descriptor=" +
                descriptor);
        // An existing watch for the descriptor is kept only for the same binder. A watch on a
        // different binder is dropped so the new callback gets its own watch.
        DeathWatcher existing = (DeathWatcher) binderWatchers.get(descriptor);
        if (existing != null && existing.binder != binder) {
            unbindDeathWatch(descriptor);
        }
        // No watch is made for a null binder, and a watch whose link fails is not stored, so
        // unbindDeathWatch later finds nothing to unlink.
        if (binderWatchers.get(descriptor) == null && binder != null) {
            DeathWatcher watch = new DeathWatcher(binder, () -> {
                MiShareLogger.debug("SendCallBackContainer", "binderDied: descriptor=" +
                        descriptor);
                onBinderDied(descriptor);
            });
            if (watch.linkDeath()) {
                binderWatchers.put(descriptor, watch);
            }
        }
    }

    private void updateStatus() {
        // Same test as isIdle; the system callback has no effect on the share state.
        if (oneHopCallback == null && tapCallback == null && intent == null) {
            sessionState.exitShareState();
            return;
        }
        boolean hasActiveCallback = hasActiveCallback();
        // Example: with only a tap callback from a non-exempt package and mode 0, this is false,
        // so state 1 is entered.
        sessionState.enterShareState(hasActiveCallback ? 3 : 1);
    }

    private void onBinderDied(String descriptor) {
        // The watch is removed before the clear below, so that clear's own unbindDeathWatch finds
        // nothing to unlink.
        DeathWatcher deathWatcher = (DeathWatcher) binderWatchers.remove(descriptor);
        if (deathWatcher != null) {
            deathWatcher.unlinkDeath();
        }
        if (TextUtils.equals(descriptor, "com.miui.mishare.tapshare.ITapShareSendCallback")) {
             // Passing null works because the clear methods ignore their parameter.
             clearTapCallback(null);
        } else if (TextUtils.equals(descriptor, "com.miui.mishare.ISystemTapShareSendCallback")) {
            clearSystemCallback(null);
        } else if (TextUtils.equals(descriptor, "com.miui.mishare.IOneHopSendCallback")) {
            clearOneHopCallback(null);
        } else {
            MiShareLogger.debug("SendCallBackContainer", "bindCallbackDeath: unknown descriptor=" +
                    descriptor);
        }
    }

    private void unbindDeathWatch(String descriptor) {
        MiShareLogger.debug("SendCallBackContainer", "unbindCallbackDeath: descriptor=" +
                descriptor);
        DeathWatcher deathWatcher = (DeathWatcher) binderWatchers.remove(descriptor);
        if (deathWatcher != null) {
            deathWatcher.unlinkDeath();
        }
    }

    public boolean hasActiveCallback() {
        // An intent or a one-hop callback counts as active on its own; a system callback never
        // counts.
        if (intent != null || oneHopCallback != null){
            return  true;
        }
        if (tapCallback != null){
            // Example: setTapCallback with mode 2 makes this true even for a non-exempt package.
            return  tapShareActive || tapShareMode >= 2;
        }

        return false;
    }

    public IOneHopSendCallback getOneHopCallback() {
        return oneHopCallback;
    }

    public String getTipText() {
        return tipText;
    }

    public Intent getIntent() {
        return intent;
    }

    public String getSystemSharePkgName() {
        // With no share intent, the default resolver package is reported.
        if (intent == null) {
            return "com.android.intentresolver";
        }

        Bundle extras = intent.getExtras();
        // Only a share-sheet intent that wraps another Intent in EXTRA_INTENT can yield a source
        // package.
        if (extras != null && extras.getParcelable("android.intent.extra.INTENT") != null && (extras.getParcelable("android.intent.extra.INTENT") instanceof Intent)) {
            Intent extraIntent = extras.getParcelable("android.intent.extra.INTENT");
            if (extraIntent != null) {
                // Reads the source from the outer intent's extras and caches it in sourcePackage,
                // replacing what supportsTapShare stored.
                if (intent.getExtras().containsKey("sourcePackageName")) {
                    sourcePackage = intent.getStringExtra("sourcePackageName");
                } else {
                    MiShareLogger.debug("SendCallBackContainer", "getSystemSharePkgName| has no source package");
                    sourcePackage = "com.android.intentresolver";
                }
                return sourcePackage;
            }
            MiShareLogger.debug("SendCallBackContainer", "getSystemSharePkgName| extraIntent is null");
            return "com.android.intentresolver";
        }
        MiShareLogger.debug("SendCallBackContainer", "getSystemSharePkgName| bundle is null");
        return "com.android.intentresolver";

    }

    public ISystemTapShareSendCallback getSystemCallback() {
        return systemCallback;
    }

    public ITapShareSendCallback getTapCallback() {
        return tapCallback;
    }

    /**
     * 分享处于空闲状态。没有回调，也没有ActivityCall
     */
    public boolean isIdle() {
        return oneHopCallback == null && tapCallback == null && intent == null;
    }

    public boolean isGalleryShare() {
        // Calling this may rewrite sourcePackage through getSystemSharePkgName.
        return "com.miui.gallery".equals(getSystemSharePkgName()) || oneHopCallback != null;
    }

    public boolean hasActiveSession() {
        // Unlike hasActiveCallback, the tap mode is ignored here, so a tap callback counts only
        // through the exempt-package flag.
        if (intent == null && oneHopCallback == null) {
            if (tapCallback == null) {
                return false;
            } else {
                return tapShareActive;
            }
        }
        return true;
    }

    public void setOneHopCallback(IOneHopSendCallback callback) {
        this.oneHopCallback = callback;
        // The callback must be non-null because asBinder is called on it; a different binder
        // replaces the old watch.
        bindDeathWatch("com.miui.mishare.IOneHopSendCallback", callback.asBinder());
        tipText = "新版一碰传";
        sessionState.enterShareState(hasActiveCallback() ? 3 : 1);
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
        //显示坦易传提示页
        if (sourcePackage != null && !SettingsUtils.isTapTipsShowed(MiShareApplication.getInstance(), sourcePackage)) {
            MiShareLogger.info("SendCallBackContainer", "show tips view! show page: " + sourcePackage);
            this.host.logInBackground(sourcePackage);
        }
        tipText = "贴贴碰";
        sessionState.enterShareState(hasActiveCallback() ? 3 : 1);
    }

    public void setSystemCallback(ISystemTapShareSendCallback callback) {
        this.systemCallback = callback;
        // Only stores and watches the callback; the share state and tip text are left as they are.
        bindDeathWatch("com.miui.mishare.ISystemTapShareSendCallback", callback.asBinder());
    }

    public void setTapCallback(ITapShareSendCallback callback, int mode) {
        this.tapCallback = callback;
        this.tapShareMode = mode;
        bindDeathWatch("com.miui.mishare.tapshare.ITapShareSendCallback", callback.asBinder());
        tipText = "贴贴碰";
        // The mode goes to the state holder as given, not through the 3-or-1 choice the other
        // setters make, and tapShareActive keeps its earlier value.
        sessionState.enterShareState(mode);
    }

    public void setTapCallbackFrom(ITapShareSendCallback callback, String packageName) {
        this.tapCallback = callback;
        // Example: "com.miui.mishare.tapsharedemo" sets the flag, so hasActiveCallback is true and
        // state 3 is entered.
        this.tapShareActive = exemptPackages.contains(packageName);
        bindDeathWatch("com.miui.mishare.tapshare.ITapShareSendCallback", callback.asBinder());
        tipText = "贴贴碰";
        sessionState.enterShareState(hasActiveCallback() ? 3 : 1);
    }

    public boolean supportsTapShare(Intent sendIntent) {
        final Bundle bundle = sendIntent.getExtras();
        // The share must wrap an Intent in EXTRA_INTENT; anything else cannot be tap-shared.
        if (bundle == null || bundle.getParcelable("android.intent.extra.INTENT") == null ||
                !(bundle.getParcelable("android.intent.extra.INTENT") instanceof Intent)) {
            MiShareLogger.debug("SendCallBackContainer", "supportTapShare| bundle is null");
            return false;
        }
        final Intent extraIntent = bundle.getParcelable("android.intent.extra.INTENT");
        if (extraIntent == null) {
            MiShareLogger.debug("SendCallBackContainer", "supportTapShare| extraIntent is null");
            return false;
        }
        // Stored even when the extra is missing, and before any later return, so setIntent sees
        // this source.
        sourcePackage = sendIntent.getStringExtra("sourcePackageName");
        //是否支持一碰传，browserPackages中浏览器专用
        if (extraIntent.getBooleanExtra("xiaomi.tap.share.SUPPORT", false)) {
            MiShareLogger.debug("SendCallBackContainer", "supportTapShare| tapShareSupport");
            // Example: a wrapped intent with the support flag from "com.android.browser" returns
            // true here, even for plain text with no URIs.
            if (browserPackages.contains(sourcePackage)) {
                return true;
            }
            MiShareLogger.debug("SendCallBackContainer", "supportTapShare| but packageName is not browser");
        }

        // Plain text never qualifies unless the browser case above has already returned.
        if ("text/plain".equals(extraIntent.getType())) {
            return false;
        }

        final ClipData clipData = extraIntent.getClipData();
        //剪切板数据
        if (clipData == null || clipData.getItemCount() == 0) {
           MiShareLogger.debug("SendCallBackContainer", "supportTapShare| data is null");
           return false;
        }

        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clipData.getItemCount(); i++) {
            ClipData.Item item = clipData.getItemAt(i);
            if (item != null && item.getUri() != null) {
                MiShareLogger.debug("SendCallBackContainer", "supportTapShare " + item.getUri());
                uris.add(item.getUri());
            }
        }
        // At least one clip item must carry a URI; items with only text or an intent do not count.
        return !uris.isEmpty();
    }

    /**
     * 贴贴碰/近时传重新打开开关时调用，给之前没显示的Tips增加显示逻辑。
     */
    public void refreshTips() {
        // Without a share intent or a known source there is no tips page to show.
        if (intent == null || sourcePackage == null) {
            return;
        }
        if (!SettingsUtils.isTapTipsShowed(MiShareApplication.getInstance(), sourcePackage)) {
            MiShareLogger.info("SendCallBackContainer", "NearShare re-enabled, re-show tips view for: " + sourcePackage);
            this.host.logInBackground(sourcePackage);
        }
    }

    public void clearOneHopCallback(IOneHopSendCallback callback) {
        // The parameter is ignored, and whatever callback is stored is cleared.
        this.oneHopCallback = null;
        unbindDeathWatch("com.miui.mishare.IOneHopSendCallback");
        updateStatus();
    }

    public void reset() {
        this.intent = null;
        this.sourcePackage = null;
        // Drops the source recorded for tips and releases the host logger; the callbacks stay and
        // still decide the state.
        this.host.releaseLogger();
        updateStatus();
    }

    public void clearSystemCallback(ISystemTapShareSendCallback callback) {
        // Unlike the other clears, this does not update the share state, which matches
        // updateStatus ignoring the system callback.
        this.systemCallback = null;
        unbindDeathWatch("com.miui.mishare.ISystemTapShareSendCallback");
    }

    public void clearTapCallback(ITapShareSendCallback callback) {
        this.tapCallback = null;
        // Reset so that a later setter does not inherit the exempt-package flag or the mode.
        this.tapShareActive = false;
        this.tapShareMode = 0;
        unbindDeathWatch("com.miui.mishare.tapshare.ITapShareSendCallback");
        updateStatus();
    }

    /**
     * Pairs a binder with its recipient so that unlinkToDeath receives the same recipient object
     * that was linked.
     */
    private static class DeathWatcher {
        private final IBinder binder;
        private final IBinder.DeathRecipient recipient;

        public DeathWatcher(IBinder binder, IBinder.DeathRecipient recipient) {
            this.binder = binder;
            this.recipient = recipient;
        }

        public boolean linkDeath() {
            try {
                // Throws RemoteException when the binder is already dead, in which case linkDeath
                // returns false.
                binder.linkToDeath(recipient, 0);
                return true;
            } catch (RemoteException e) {
                MiShareLogger.warnWithThrowable("SendCallBackContainer", "linkToDeath: error ", e);
                return false;
            }
        }

        public void unlinkDeath() {
            try {
                binder.unlinkToDeath(recipient, 0);
            } catch (NoSuchElementException e) {
                MiShareLogger.warnWithThrowable("SendCallBackContainer", "unlinkToDeath: error ", e);
            }
        }
    }
}
