package app.fold;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.devicestate.DeviceStateManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import com.miui.mishare.view.DialogController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import app.util2.MiShareLogger;

/**
 * Foldable-device checks and a tracker of the fold state. A device is foldable when the platform
 * declares folded device states. On such a device the large inner screen is in use when the
 * current smallest width is at least 600 dp; the outer screen is the folded one. When the device
 * switches screens, the registered dialog handles are paused and resumed, so their dialogs are
 * built again for the new screen.
 */
public final class FoldableUtil {
    private static final String TAG = "FoldableUtil";
    private static final int LARGE_SCREEN_DP = 600;
    /**
     * Content on the inner screen is kept to a phone-like width.
     */
    private static final int MAX_CONTENT_WIDTH_DP = 411;

    private static Boolean foldable;

    private final List<DialogController.LifecycleHandle> handles = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<View, Integer> appliedPadding = new WeakHashMap<>();
    private DeviceStateManager.FoldStateListener foldStateListener;
    private Boolean folded;
    private int lastSmallestWidthDp = Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED;

    private FoldableUtil() {
    }

    public static FoldableUtil getInstance() {
        return Holder.INSTANCE;
    }

    private static final class Holder {
        private static final FoldableUtil INSTANCE = new FoldableUtil();
    }

    /**
     * True when the platform lists at least one folded device state.
     */
    public static synchronized boolean isFoldable() {
        if (foldable == null) {
            Resources res = Resources.getSystem();
            int id = res.getIdentifier("config_foldedDeviceStates", "array", "android");
            boolean result = false;
            if (id != 0) {
                try {
                    result = res.getIntArray(id).length > 0;
                } catch (Resources.NotFoundException e) {
                    result = false;
                }
            }
            foldable = result;
        }
        return foldable;
    }

    public static boolean isFoldable(Context context) {
        return isFoldable();
    }

    /**
     * On a foldable, whether the large inner screen is the one in use.
     */
    public static boolean isInnerScreen(Context context) {
        return isFoldable() && isLargeScreen(context.getResources().getConfiguration());
    }

    public static boolean isFolded(Context context) {
        FoldableUtil instance = getInstance();
        synchronized (instance) {
            if (instance.folded != null) {
                return instance.folded;
            }
        }
        return isFoldable() && !isLargeScreen(context.getResources().getConfiguration());
    }

    public static boolean isFoldableExpanded(Context context) {
        return isFoldable() && !isFolded(context);
    }

    public static boolean isFoldLandscape(Context context) {
        return isFoldableExpanded(context)
                && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isScreenInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager == null || powerManager.isInteractive();
    }

    /**
     * Tap-to-share works with the phone-sized screen only: not while a foldable is unfolded.
     */
    public static boolean isOneHopAllowed(Context context) {
        return !isFoldable() || isFolded(context);
    }

    private static boolean isLargeScreen(Configuration configuration) {
        return configuration.smallestScreenWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED
                && configuration.smallestScreenWidthDp >= LARGE_SCREEN_DP;
    }

    /**
     * Starts following the fold state. Does nothing on devices that do not fold.
     */
    public synchronized void init(Context context) {
        this.lastSmallestWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        if (!isFoldable() || this.foldStateListener != null) {
            return;
        }
        DeviceStateManager manager = context.getSystemService(DeviceStateManager.class);
        if (manager == null) {
            MiShareLogger.warn(TAG, "init| no device state service");
            return;
        }
        this.foldStateListener = new DeviceStateManager.FoldStateListener(context, isFolded -> onFoldStateChanged(isFolded));
        manager.registerCallback(context.getMainExecutor(), this.foldStateListener);
    }

    private void onFoldStateChanged(Boolean isFolded) {
        boolean changed;
        synchronized (this) {
            changed = this.folded != null && !this.folded.equals(isFolded);
            this.folded = isFolded;
        }
        MiShareLogger.info(TAG, "onFoldStateChanged| folded = " + isFolded + ", changed = " + changed);
        if (changed) {
            restartDialogs();
        }
    }

    /**
     * A change of the smallest width on a foldable means the other screen is now in use.
     */
    public void onConfigurationChanged(Context context, Configuration configuration) {
        boolean switched;
        synchronized (this) {
            int previous = this.lastSmallestWidthDp;
            this.lastSmallestWidthDp = configuration.smallestScreenWidthDp;
            switched = isFoldable() && previous != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED
                    && isLargeScreen(configuration) != (previous >= LARGE_SCREEN_DP);
            if (switched && this.foldStateListener == null) {
                this.folded = !isLargeScreen(configuration);
            }
        }
        if (switched) {
            MiShareLogger.info(TAG, "onConfigurationChanged| screen switched, smallestWidthDp = "
                    + configuration.smallestScreenWidthDp);
            restartDialogs();
        }
    }

    public synchronized void register(DialogController.LifecycleHandle handle) {
        if (handle != null && !this.handles.contains(handle)) {
            this.handles.add(handle);
        }
    }

    public synchronized void unregister(DialogController.LifecycleHandle handle) {
        this.handles.remove(handle);
    }

    private void restartDialogs() {
        final List<DialogController.LifecycleHandle> copy;
        synchronized (this) {
            copy = new ArrayList<>(this.handles);
        }
        if (copy.isEmpty()) {
            return;
        }
        this.mainHandler.post(() -> {
            for (DialogController.LifecycleHandle handle : copy) {
                handle.pause();
            }
            for (DialogController.LifecycleHandle handle : copy) {
                handle.resume();
            }
        });
    }

    /**
     * On the inner screen of a foldable, pads the view on both sides so its content keeps a
     * phone-like width; elsewhere the side padding added here is taken back.
     */
    public void applyToView(View view, Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        float density = context.getResources().getDisplayMetrics().density;
        int extra = 0;
        if (isInnerScreen(context) && configuration.screenWidthDp > MAX_CONTENT_WIDTH_DP) {
            extra = Math.round((configuration.screenWidthDp - MAX_CONTENT_WIDTH_DP) * density / 2f);
        }
        Integer previous;
        synchronized (this) {
            previous = this.appliedPadding.put(view, extra);
        }
        int applied = previous == null ? 0 : previous;
        view.setPaddingRelative(view.getPaddingStart() - applied + extra, view.getPaddingTop(),
                view.getPaddingEnd() - applied + extra, view.getPaddingBottom());
    }
}
