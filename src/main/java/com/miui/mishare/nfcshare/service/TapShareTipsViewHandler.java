/*
 * Shows a floating tips banner as an overlay window at the top of the screen, with a looping icon
 * video, a body tap that opens the near-share activity and a close button. showTipsWindow inflates
 * the layout, wires the video and click listeners, sizes the window from the screen width and the
 * current mode and orientation, slides it in once laid out, and sets the showing flag.
 * dismissTipsWindow slides it up and, after the animation, stops the video, removes the view and
 * runs the dismiss callback. onConfigChanged rebuilds the window when mode or orientation has
 * changed since the last show.
 */
package com.miui.mishare.nfcshare.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.SettingsUtils;

import stats.StatTracker;

import app.util2.MiShareLogger;

import java.util.concurrent.atomic.AtomicBoolean;

import miuix.animation.Folme;
import miuix.animation.FolmeEase;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.property.ViewProperty;

import app.display.DimenUtils;
import device.DeviceCapability;

public class TapShareTipsViewHandler {
    private final WindowManager windowManager;
    private final Handler mainHandler;
    private final Context appContext;
    /**
     * Set only after addView succeeds, and cleared at the start of a dismiss, before the hide
     * animation ends.
     */
    private final AtomicBoolean showing;

    private View tipsView;
    private VideoView iconVideo;

    private Uri videoUri;
    private Runnable dismissCallback;
    /**
     * tapShareMode and landscape are snapshots taken in showTipsWindow; onConfigChanged compares
     * the current values against them to decide whether to rebuild.
     */
    private boolean tapShareMode;
    private boolean landscape;

    public TapShareTipsViewHandler(Context ctx) {
        showing = new AtomicBoolean(false);
        tapShareMode = false;
        landscape = false;

        appContext = ctx.getApplicationContext();
        // "window" is the string value of Context.WINDOW_SERVICE.
        windowManager = (WindowManager) ctx.getSystemService("window");
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private boolean isDarkMode(Context ctx) {
        // Masks the night bits of uiMode, so both UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
        // count as light.
        boolean dark = (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        MiShareLogger.info("TapShareTipsViewHandler", "is dark mode: " + dark);

        return dark;
    }

    private void showTipsAgain(String remoteDeviceName) {
        showTipsWindow(remoteDeviceName);
    }

    private void onTipsBodyClick(String remoteDeviceName, View v) {
        if (appContext != null) {
            Intent intent = new Intent();
            // An explicit component targets the activity in the connectivity package;
            // FLAG_ACTIVITY_NEW_TASK is needed because appContext is not an Activity context.
            intent.setComponent(new ComponentName("com.miui.mishare.connectivity", "com.miui.mishare.activity.MiShareNearShareActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            MiShareLogger.info("TapShareTipsViewHandler", "jump to tap share activity!");
        }
        // The window is dismissed whether or not the activity was started.
        dismissTipsWindow();

        StatTracker.trackTipsClick("\u672c\u4f53", remoteDeviceName);
    }

    private void onTipsCloseClick(String remoteDeviceName, View v) {
        dismissTipsWindow();

        // Only the close button calls setTapTipsShowed; a tap on the body does not.
        SettingsUtils.setTapTipsShowed(appContext, remoteDeviceName);
        StatTracker.trackTipsClick("\u5173\u95ed", remoteDeviceName);
    }

/* VideoView Media related event */

    private final Runnable restartVideo = new Runnable() {
        @Override
        public void run() {
            // The video source is reset before restarting, so the clip plays again from the
            // beginning after it completes.
            iconVideo.setVideoURI(videoUri);
            iconVideo.start();
        }
    };

    private void onVideoCompleted(MediaPlayer mp) {
        // Together with restartVideo, this loops the icon with a 2000 ms pause between plays;
        // dismiss and onDestroy remove a pending restart.
        mainHandler.postDelayed(restartVideo, 2000L);
    }

    private static void onVideoPrepared(MediaPlayer mp) {
        // Stops the clip from keeping the screen on while it plays.
        mp.setScreenOnWhilePlaying(false);
    }

    private boolean onVideoInfo(ImageView firstFrameView, MediaPlayer mediaPlayer, int what, int extra) {
        MiShareLogger.debug("TapShareTipsViewHandler", "onInfo: what = " + what + ", extra = " + extra);
        // Until the player reports info code 3, the video stays transparent and the static
        // first-frame image shows; on that code the video becomes opaque and the placeholder is
        // cleared and hidden.
        if (what == 3) {
            iconVideo.setAlpha(1.0f);
            firstFrameView.setImageDrawable(null);
            firstFrameView.setVisibility(View.GONE);
        }
        return false;
    }

/* VideoView Media related event */

/* window */

    protected void dismissTipsWindow() {
        MiShareLogger.info("TapShareTipsViewHandler", "dismissTipsWindow!");
        // The current view and video are captured in locals so the deferred cleanup acts on this
        // window even if showTipsWindow replaces the fields before the animation ends.
        View tips = tipsView;
        VideoView video = iconVideo;
        if (tips != null) {
            AnimState hideState = new AnimState("state_hide");
            // A target Y of minus the view height moves the banner fully above its resting
            // position.
            hideState.add(ViewProperty.Y, -tips.getHeight());
            AnimConfig config = new AnimConfig();
            config.setEase(FolmeEase.spring(0.7f, 0.4f));
            config.addListeners(new TransitionListener() {
                @Override
                public void onComplete(Object toTag) {
                    MiShareLogger.info("TapShareTipsViewHandler", "tips view hidden complete!");
                    // Cleanup is posted to the main handler, so stopPlayback, removeView and the
                    // dismiss callback run on the main looper.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mainHandler.removeCallbacks(restartVideo);
                            if (video != null) {
                                video.stopPlayback();
                            }
                            // Skips removal when the view is already detached, for example after
                            // onDestroy removed it.
                            if (tips.isAttachedToWindow()) {
                                windowManager.removeView(tips);
                            }
                            if (dismissCallback != null) {
                                dismissCallback.run();
                            }
                        }
                    });
                }
            });
            Folme.use(tips).state().to(hideState, config);
        }
        // The flag clears at once, so isShowing is false while the hide animation still runs, and
        // it is also cleared when there is no view.
        showing.set(false);
    }

    public boolean isShowing() {
        return showing.get();
    }

    public void onConfigChanged(String remoteDeviceName, Configuration config) {
        boolean landscape = appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Recomputes the same mode test that showTipsWindow uses (device type 3 and supported); a
        // change in mode or in orientation triggers a rebuild, and otherwise nothing happens.
        if (((DeviceCapability.getDeviceType(appContext) == 3) && DeviceCapability.isSupported(appContext)) != tapShareMode || landscape != this.landscape) {
            // recreate tips window
            dismissTipsWindow();
            MiShareLogger.info("TapShareTipsViewHandler", "onConfigurationChanged, dismiss and show again!");
            // The new window is built 50 ms later on the main handler, for the same device name.
            mainHandler.postDelayed(() -> showTipsAgain(remoteDeviceName), 50L);
        }
    }

/* window */

    protected void onDestroy() {
        // Tears down immediately without the slide animation; unlike dismissTipsWindow, it neither
        // runs dismissCallback nor clears the showing flag.
        MiShareLogger.info("TapShareTipsViewHandler", "onDestroy");
        mainHandler.removeCallbacks(restartVideo);

        if (iconVideo != null) {
            iconVideo.stopPlayback();
            iconVideo = null;
        }
        if (tipsView != null && tipsView.isAttachedToWindow()) {
            windowManager.removeView(tipsView);
        }
        tipsView = null;
    }

    public void setDismissCallback(Runnable dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    protected void showTipsWindow(String remoteDeviceName) {
        MiShareLogger.info("TapShareTipsViewHandler", "showTipsWindow!");
        // An existing window is dismissed first, but it is removed only after its hide animation,
        // so the old and new views can briefly exist together.
        if (showing.get()) {
            dismissTipsWindow();
            MiShareLogger.info("TapShareTipsViewHandler", "is showing tips view, dismiss and show again!");
        }
        // Inflated with a null parent because the view is added straight to the WindowManager
        // rather than to a view hierarchy.
        tipsView = LayoutInflater.from(appContext).inflate(R.layout.near_share_tips, null);

        boolean isDark = isDarkMode(appContext);
        if (isDark) {
            videoUri = Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.tips_view_dark_icon);
        } else {
            videoUri = Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.tips_view_light_icon);
        }

        // register Views event
        tipsView.setOnClickListener(v -> onTipsBodyClick(remoteDeviceName, v));
        ((ImageView) tipsView.findViewById(R.id.near_share_tips_close))
                .setOnClickListener(v -> onTipsCloseClick(remoteDeviceName, v));
        iconVideo = tipsView.findViewById(R.id.near_share_tips_icon);
        // AUDIOFOCUS_NONE stops the icon clip from taking audio focus from other playback.
        iconVideo.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        iconVideo.setVideoURI(videoUri);
        iconVideo.setOnCompletionListener(mp -> onVideoCompleted(mp));
        iconVideo.setOnPreparedListener(mp -> onVideoPrepared(mp));
        iconVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                MiShareLogger.error("TapShareTipsViewHandler", "tips view play error: " + what + " , " + extra);
                // Returning true marks the error as handled, so VideoView does not show its
                // default error dialog.
                return true;
            }
        });

        ImageView firstFrame = tipsView.findViewById(R.id.near_share_tips_icon_first_frame);
        firstFrame.setImageResource(isDark ? R.drawable.tips_view_dark_first_frame : R.drawable.tips_view_light_first_frame);
        firstFrame.setVisibility(View.VISIBLE);

        // The video starts invisible behind the first-frame image; onVideoInfo makes it opaque.
        iconVideo.setAlpha(0);
        // start video play
        iconVideo.start();
        iconVideo.setOnInfoListener((mp, what, extra) -> onVideoInfo(firstFrame, mp, what, extra));

        View shownView = tipsView;
        shownView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View view = shownView;
                // Layout passes can run before the view is attached; the listener stays registered
                // until a pass runs on an attached view.
                if (view == null || !view.isAttachedToWindow()) {
                    return;
                }
                shownView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                AnimState hideState = new AnimState("state_hide");
                hideState.add(ViewProperty.Y, -shownView.getHeight());
                // Jumps without animation to the off-screen position and then springs to Y 0,
                // which gives a slide-down entrance.
                Folme.use(shownView).state().setTo(hideState);

                AnimState showState = new AnimState("state_show");
                showState.add(ViewProperty.Y, 0.0d);
                AnimConfig config = new AnimConfig();
                config.setEase(FolmeEase.spring(0.7f, 0.4f));
                Folme.use(shownView).state().to(showState, config);
            }
        });

        // create tips window
        DisplayMetrics dm = new DisplayMetrics();
        Configuration config = appContext.getResources().getConfiguration();

        WindowManager wm = windowManager;
        wm.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;

        int deviceType = DeviceCapability.getDeviceType(appContext);
        this.tapShareMode = deviceType == 3
                && DeviceCapability.isSupported(appContext);

        this.landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Horizontal margin in dp on each side. Example: a 1080 px wide screen at density 2.75 in
        // portrait, not in tap-share mode, gives 16 dp = 44 px and width = 1080 - 88 = 992 px.
        float dp = (tapShareMode) ?
                (this.landscape ? 181f : 148f) :
                (this.landscape ? 231f : 16f);
        int width = screenWidth - ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, appContext.getResources().getDisplayMetrics()) * 2);
        // The overlay window does not take key focus and is laid out in screen coordinates, at the
        // computed width and wrapped height.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        // Top offset in dp: 15 in landscape or 40 in portrait in tap-share mode, and 52 otherwise,
        // converted to pixels.
        int offsetDp = (tapShareMode) ?
                (this.landscape ? 15 : 40) :
                52;
        layoutParams.y = DimenUtils.dpToPx(appContext, offsetDp);
        try {
            // If addView fails, the method returns before trackTipsShown runs and showing stays
            // false, even though tipsView and the started video remain assigned.
            windowManager.addView(tipsView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        StatTracker.trackTipsShown(remoteDeviceName);
        showing.set(true);
    }
}
