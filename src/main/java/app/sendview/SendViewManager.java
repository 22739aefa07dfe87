/*
 * Runs the sending side of the share card on top of ViewManager. setup shows the card and its
 * thumbnails, plus the confirm and reject buttons when notifyEnabled is false, and onThumbsReady
 * then springs the thumbnails in. setSendData and onDeviceConnected both lead to refreshSendState.
 * Once the remote is connected and data is present, it either enables the confirm button or
 * schedules an automatic send. Confirming, by click or automatically, sets confirmed and plays a
 * two-phase fly-away that closes the card after 650 ms. onProgress, showSuccessAnim and cancel
 * track the transfer through the transferring and finished flags and the shared progress bar,
 * while the tip line is rebuilt from files, totalSize and tapData.
 */
package app.sendview;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import app.tap.TapDataUtil;

import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.tap.TapSendData;
import com.miui.mishare.view.widget.BlurBgButton;

import app.mishare.util.HapticUtils;
import app.mishare.util.SoundPoolUtils;

import app.res.ResourceDrawables;

import app.fold.FoldableUtil;

import app.util2.FileUtils;
import app.util2.MiShareLogger;
import app.util2.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import miuix.animation.Folme;
import miuix.animation.FolmeEase;
import miuix.animation.FolmeStyle;
import miuix.animation.IStateStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.base.AnimSpecialConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.property.ValueProperty;
import miuix.animation.property.ViewProperty;

import app.display.DimenUtils;

import region.RegionFlags;

public class SendViewManager extends ViewManager {
    private static final String TAG = "SendViewManager";
    /**
     * Set when cancel runs while connected but not transferring, or when onError swallows the
     * direction 2, reason 2 receiving error; read through isFinished.
     */
    private boolean finished;
    /**
     * Raw list whose elements updateFileTips casts to FileInfo; stays null until setSendData
     * supplies it.
     */
    private List files;
    /**
     * Null until showOptionButtons runs; animateThumbs, updateFileTips and refreshSendState branch
     * on it to choose between manual confirm and auto-send behaviour.
     */
    private BlurBgButton confirmButton;
    private BlurBgButton rejectButton;
    private long totalSize;
    /**
     * Set by a confirm click or by startAutoSend; canRefuse requires it, so the refusal error is
     * only shown once a send has been started.
     */
    private boolean confirmed;
    /**
     * Set by the first onProgress and never cleared here; while true, cancel only sends the card
     * to the background instead of cancelling the send.
     */
    private boolean transferring;
    /**
     * Copied from setup's hasData; when false and no data has arrived, refreshSendState shows the
     * security tip instead.
     */
    private boolean tipsEnabled = true;
    private TapSendData tapData;

    public SendViewManager(Activity activity) {
        super(activity);
    }

    @Override
    protected void onViewInflated(View parent) {
    }

    @Override
    protected int getLayoutId() {
        return R.id.layout_send;
    }

    /**
     * Seeds the property with the last value the phase-one listener recorded, then starts the
     * transition, so phase two begins from that depth.
     */
    private static void animateStyleTo(IStateStyle iStateStyle, ValueProperty valueProperty,
                                       float[] lastValue, AnimState targetState, AnimConfig animConfig) {
        iStateStyle.setTo(valueProperty, lastValue[0]);
        iStateStyle.to(targetState, new AnimConfig[]{animConfig});
    }

    /**
     * Runs 650 ms after playSendAnimation starts; the isShowing check skips the close if the card
     * was dismissed meanwhile.
     */
    private void onAnimationFinished() {
        if (isShowing()) {
            super.cancel(false);
        }
    }

    /**
     * The service send is requested first, then the fly-away animation hides the buttons and
     * closes the card.
     */
    private void onConfirmClick(View v) {
        confirmed = true;
        getShareService().sendFile();
        playSendAnimation();
    }

    /**
     * Cancels the pending send, then force-closes through the base cancel, bypassing this class's
     * cancel override and its background logic.
     */
    private void onRejectClick(View v) {
        getShareService().cancelSend();
        super.cancel(true);
    }

    private void finishAfterSuccess() {
        super.cancel(true);
    }

    /**
     * Completion callback of the progress bar. It swaps the reject button to the accept icon with
     * the share-complete description, gives haptic and sound feedback, and force-closes 500 ms
     * later. Without a reject button (auto-send mode) none of this happens, so the card is not
     * closed from here.
     */
    private void showSuccess() {
        if (rejectButton != null) {
            rejectButton.setImageDrawable(ResourceDrawables.getDrawable(activity, R.drawable.icon_accept));
            rejectButton.setContentDescription(getContext().getString(R.string.share_complete));
            HapticUtils.performLightTap(getContext());
            SoundPoolUtils.playSound(getContext(), R.raw.success);
            rejectButton.postDelayed(() ->
                finishAfterSuccess()
            , 500l);
        }
    }

    /**
     * Used by the forEach in updateFileTips; keeps both lists index-aligned, one entry per file.
     */
    private static void addFileInfo(List nameList, List typeList, FileInfo fileInfo) {
        nameList.add(fileInfo.name);
        typeList.add(fileInfo.mimeType);
    }

    /**
     * Distances and radii below are in dp and go through DimenUtils.dpToPx before use.
     */
    private static final int THUMB_OFFSET_Y = 86;
    private static final int THUMB_SPACING_X = 36;
    private static final float THUMB_SCALE = 0.78125f;
    private static final float INITIAL_SCALE = 0.78125f;

    /**
     * Used by scaleFor: depth is measured against this fraction of the view width.
     */
    private static final float THUMB_SCALE_RATIO = 0.5f;

    private static final int THUMB_ROTATION_LEFT = -4;
    private static final int THUMB_ROTATION_RIGHT = 4;
    private static final float THUMB_ALPHA_MIDDLE = 0.5f;
    private static final float THUMB_ALPHA_RIGHT = 0.3f;
    private static final int THUMB_RADIUS_BUTTON = 20;
    private static final int THUMB_RADIUS_PORTRAIT = 30;
    private static final int THUMB_RADIUS_THUMB = 10;
    /**
     * Image children start at 1.2x inside their card and settle to 1x, delayed by IMAGE_ANIM_DELAY
     * ms.
     */
    private static final float IMAGE_SCALE_INITIAL = 1.2f;
    private static final int IMAGE_SCALE_TARGET = 1;
    private static final long IMAGE_ANIM_DELAY = 40l;

    /**
     * Runs 500 ms after refreshSendState posted it, so it checks that the card is still shown and
     * not closing.
     */
    private void startAutoSend() {
        if (isShowing() && !isClosing()) {
            confirmed = true;
            playSendAnimation();
        }
    }

    /**
     * Snaps each thumbnail to its entry pose without animating: invisible, scaled to 0.78125 and
     * pushed down by THUMB_OFFSET_Y dp, with indices 1 and 2 tucked toward the centre.
     * animateThumbs then springs them to their final pose.
     */
    private void setupInitialState() {
        boolean hideThumb;
        int visibleCount = thumbViews.size();
        int offsetY = DimenUtils.dpToPx(getContext(), THUMB_OFFSET_Y);
        int spacingX = DimenUtils.dpToPx(getContext(), THUMB_SPACING_X);
        int idx = 0;
        for (View view : thumbViews) {
            if (idx < visibleCount) {
                hideThumb = false;
            } else {
                view.setVisibility(View.GONE);
                hideThumb = true;
            }
            if (!hideThumb) {
                float translationX;
                if (view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;
                    if (group.getChildCount() != 0) {
                        View child = group.getChildAt(0);
                        // Only children tagged tag_is_img get the 1.2x pre-zoom, which
                        // animateThumbs later springs back to 1x.
                        if (child != null && Boolean.TRUE.equals(child.getTag(R.id.tag_is_img))) {
                            Folme.use(child).state().setTo(ViewProperty.SCALE_X, IMAGE_SCALE_INITIAL, ViewProperty.SCALE_Y, IMAGE_SCALE_INITIAL);
                        }
                    }
                }
                // Example: a width of 320 px and a spacing of 36 dp at density 3 (108 px) give 250
                // px, so index 1 starts at -142 px and index 2 at +142 px.
                float halfWidth = view.getWidth() * THUMB_SCALE;
                if (idx == 1) {
                    translationX = -(halfWidth - spacingX);
                } else if (idx == 2) {
                    translationX = halfWidth - spacingX;
                } else {
                    translationX = 0f;
                }
                // setTo applies these values at once, giving the start point for the springs in
                // animateThumbs.
                Folme.use(view).state().setTo(ViewProperty.ALPHA, 0f, ViewProperty.SCALE_X, INITIAL_SCALE, ViewProperty.SCALE_Y, INITIAL_SCALE, ViewProperty.TRANSLATION_Y, offsetY, ViewProperty.TRANSLATION_X, translationX, ViewProperty.ROTATION, 0);
            }
            idx++;
        }
        animateThumbs();
    }

    private void animateThumbs() {
        int visibleCount = thumbViews.size();
        int index = 0;
        float alpha;
        int rotation;
        FolmeStyle folmeStyle;
        // Corner radius the cards reach in confirm mode: 20 dp on a non-foldable device in
        // landscape, 30 dp otherwise.
        int radius = DimenUtils.dpToPx(getContext(), !FoldableUtil.isFoldable(activity)
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? THUMB_RADIUS_BUTTON : THUMB_RADIUS_PORTRAIT);
        int cornerRadius = DimenUtils.dpToPx(getContext(), THUMB_RADIUS_THUMB);
        AnimConfig restoreConfig = null;
        AnimConfig animConfig = null;
        for (View thumb : thumbViews) {
            if (index < visibleCount) {
                // Index 0 stays opaque and upright, index 1 goes to 0.5 alpha tilted -4 degrees,
                // and index 2 goes to 0.3 alpha tilted +4 degrees; any later index gets the index
                // 0 pose.
                if (index == 1) {
                    alpha = THUMB_ALPHA_MIDDLE;
                    rotation = THUMB_ROTATION_LEFT;
                } else if (index == 2) {
                    alpha = THUMB_ALPHA_RIGHT;
                    rotation = THUMB_ROTATION_RIGHT;
                } else {
                    alpha = 1f;
                    rotation = 0;
                }
                ViewProperty viewProperty = UIUtils.radiusProperty(cornerRadius);
                // Built once, on the first visible thumbnail, and shared by all; its radius spring
                // is keyed to that first iteration's property object.
                if (restoreConfig == null) {
                    restoreConfig = new AnimConfig();
                    restoreConfig.setSpecial(ViewProperty.AUTO_ALPHA, FolmeEase.spring(1f, 0.18f));
                    restoreConfig.setSpecial(ViewProperty.TRANSLATION_X, FolmeEase.spring(0.8f, 0.5f));
                    AnimSpecialConfig scaleConfig = new AnimSpecialConfig();
                    scaleConfig.setEase(FolmeEase.spring(0.6f, 0.55f));
                    scaleConfig.setFromSpeed(4f);
                    restoreConfig.setSpecial(ViewProperty.SCALE_X, scaleConfig);
                    restoreConfig.setSpecial(ViewProperty.SCALE_Y, scaleConfig);
                    restoreConfig.setSpecial(viewProperty, FolmeEase.spring(1.0f, 0.55f));
                }
                folmeStyle = Folme.use(thumb).state();
                AnimState animStateTo = new AnimState();
                animStateTo.add(ViewProperty.AUTO_ALPHA, alpha);
                animStateTo.add(ViewProperty.SCALE_X, 1d);
                animStateTo.add(ViewProperty.SCALE_Y, 1d);
                animStateTo.add(ViewProperty.TRANSLATION_X, 0d);
                animStateTo.add(ViewProperty.TRANSLATION_Y, 0d);
                animStateTo.add(ViewProperty.ROTATION, rotation);
                // The radius property is animated only in confirm mode; in auto-send mode this
                // transition leaves it out.
                if (confirmButton != null) {
                    animStateTo.add(viewProperty, radius);
                }
                MiShareLogger.debug(TAG, "mIsAutoSend: " + (confirmButton != null));
                folmeStyle.to(animStateTo, new AnimConfig[]{restoreConfig});
                if (thumb instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) thumb;
                    if (group.getChildCount() != 0) {
                        View imageView = group.getChildAt(0);
                        if (imageView != null && Boolean.TRUE.equals(imageView.getTag(R.id.tag_is_img))) {
                            MiShareLogger.debug(TAG, "preCollect thumbView.getWidth() = " + imageView.getWidth() + " " + imageView.getClass());
                            // Shared image config, created lazily: a spring with start speed 6
                            // that begins 40 ms after the card transition.
                            if (animConfig == null) {
                                animConfig = new AnimConfig();
                                animConfig.setEase(FolmeEase.spring(1f, 0.4f));
                                animConfig.setFromSpeed(6f);
                                animConfig.setDelay(IMAGE_ANIM_DELAY);
                            }
                            Folme.use(imageView).state().to(ViewProperty.SCALE_X, IMAGE_SCALE_TARGET, ViewProperty.SCALE_Y, IMAGE_SCALE_TARGET, animConfig);
                        }
                    }
                }
            }
            index++;
        }
    }

    /**
     * Posted 350 ms after onThumbsReady; an invisible tips view is not animated, so the sweep
     * listener never fires in that case.
     */
    private void showTips() {
        if (tipsView.getVisibility() == View.VISIBLE) {
            animateViews(true, new AnimConfig().addListeners(new SendCompleteListener(this)), tipsView);
        }
    }

    /**
     * A refusal counts only while the card is still shown and a send has been confirmed.
     */
    private boolean canRefuse() {
        return isShowing() && confirmed;
    }

    /**
     * Both buttons are hidden first, then only confirm is shown, disabled until refreshSendState
     * finds a connected remote with data.
     */
    private void showOptionButtons() {
        MiShareLogger.debug(TAG, "showOptionButton");
        confirmButton = getContentView().findViewById(R.id.bt_send_confirm);
        rejectButton = getContentView().findViewById(R.id.bt_send_reject);
        fixShadowBottom(confirmButton, rejectButton);
        hideViews(confirmButton, rejectButton);
        setViewsVisible(true, confirmButton);
        confirmButton.setEnabled(false);
        setTouchAnimation(rejectButton, confirmButton);
        confirmButton.setOnClickListener(v -> onConfirmClick(v));
        rejectButton.setOnClickListener(v -> onRejectClick(v));
    }

    // Shrinks the view as its depth value grows, relative to half its width
    private float scaleFor(float dimension, int maxDimension) {
        // Example: a width of 200 px gives a reference of 100 px, so depth 60 yields 1/1.6 = 0.625
        // and depth 600 yields 1/7 ≈ 0.14; depth 0 keeps scale 1.
        float ratio = (dimension / (maxDimension * THUMB_SCALE_RATIO)) + 1f;
        // The check only avoids dividing by zero, which happens when the depth equals minus half
        // the width.
        return ratio != 0f ? 1f / ratio : 1f;
    }

    /**
     * Two-phase fly-away per thumbnail. Phase one springs to a tilted state at depth 60 + 60*idx,
     * and phase two is posted 200 + 40*idx ms later to carry each card up, deeper and to
     * transparent. Depth is a custom property that the listeners turn into scale through scaleFor.
     */
    private void playSendAnimation() {
        MiShareLogger.debug(TAG, "sendAni.");
        // Hides the tip line and the confirm button before the cards move.
        setViewsVisible(false, tipsView, confirmButton);
        int visibleCount = thumbViews.size();
        int idx = 0;
        for (View view : thumbViews) {
            if (idx < visibleCount) {
                AnimConfig configure = new AnimConfig();
                configure.setEase(FolmeEase.spring(1.2f, 0.66f));
                // With three thumbnails the phase-one delays are 90, 60 and 30 ms for indices 0, 1
                // and 2, so later cards start first.
                configure.setDelay(30l * (visibleCount - idx));
                ValueProperty depthProperty = new ValueProperty("depth_z", 0.03f);
                // Array so the anonymous listener can write to it; holds the depth phase one last
                // reached, which phase two starts from.
                float[] lastDepthValue = {0.0f};
                ValueProperty depth = depthProperty;
                configure.addListeners(new TransitionListener() {
                    @Override
                    public void onUpdate(Object target, Collection properties) {
                        super.onUpdate(target, properties);
                        UpdateInfo info = UpdateInfo.findBy(properties, depth);
                        if (info != null) {
                            lastDepthValue[0] = info.getFloatValue();
                            float scale = scaleFor(lastDepthValue[0], view.getWidth());
                            view.setScaleX(scale);
                            view.setScaleY(scale);
                        }
                    }
                });
                // Starts depth at 0 so phase one grows it from 0 to its target.
                Folme.use(view).state().setTo(depthProperty, 0);
                AnimState animStateFrom = new AnimState("state");
                animStateFrom.add(ViewProperty.ROTATION, 0d);
                animStateFrom.add(ViewProperty.ROTATION_X, (idx * 4) + 4);
                // Index 0 goes to depth 60 with an X tilt of 4, and index 2 to depth 180 with a
                // tilt of 12; higher indices also move down 200 px per index.
                animStateFrom.add(depthProperty, 60 + (idx * 60));
                animStateFrom.add(ViewProperty.TRANSLATION_Y, 200 * idx);

                AnimConfig animConfig = new AnimConfig();
                AnimSpecialConfig animSpecialConfigStart = new AnimSpecialConfig();
                animSpecialConfigStart.setDelay(40 * idx);
                animSpecialConfigStart.setEase(FolmeEase.cubicInOut(500L));
                // Per-property timing for phase two: depth and vertical move share a 500 ms cubic
                // curve delayed 40*idx ms, the tilt uses a 400 ms sine delayed 20*idx ms, and the
                // fade starts 40*idx + 200 ms in.
                animConfig.setSpecial(depthProperty, animSpecialConfigStart);

                AnimSpecialConfig animSpecialConfigRotateY = new AnimSpecialConfig();
                animSpecialConfigRotateY.setDelay(40 * idx);
                animSpecialConfigRotateY.setEase(FolmeEase.cubicInOut(500L));
                animConfig.setSpecial(ViewProperty.TRANSLATION_Y, animSpecialConfigRotateY);

                AnimSpecialConfig animSpecialConfigRotateX = new AnimSpecialConfig();
                animSpecialConfigRotateX.setDelay(20 * idx);
                animSpecialConfigRotateX.setEase(FolmeEase.sineInOut(400L));
                animConfig.setSpecial(ViewProperty.ROTATION_X, animSpecialConfigRotateX);

                AnimSpecialConfig animSpecialConfigAlpha = new AnimSpecialConfig();
                animSpecialConfigAlpha.setDelay(40L * idx + 200L);
                animSpecialConfigAlpha.setEase(FolmeEase.spring(1f, 0.2f));
                animConfig.setSpecial(ViewProperty.AUTO_ALPHA, animSpecialConfigAlpha);

                // Phase two's listener keeps scale tied to depth but does not update
                // lastDepthValue.
                animConfig.addListeners(new TransitionListener() {
                    @Override
                    public void onUpdate(Object target, Collection properties) {
                        super.onUpdate(target, properties);
                        UpdateInfo info = UpdateInfo.findBy(properties, depth);
                        if (info != null) {
                            float depthValue = info.getFloatValue();
                            float scale = scaleFor(depthValue, view.getWidth());
                            view.setScaleX(scale);
                            view.setScaleY(scale);
                        }
                    }
                });
                AnimState animStateTo = new AnimState("state1");
                // Index 0 ends at depth 600, 300 px up and tilted 30 degrees; each further index
                // adds 120 depth, 30 px up and 6 degrees, while fading to 0.
                animStateTo.add(depthProperty, 600 + (idx * 120));
                animStateTo.add(ViewProperty.TRANSLATION_Y, -300 - (idx * 30));
                animStateTo.add(ViewProperty.ROTATION, 0d);
                animStateTo.add(ViewProperty.ROTATION_X, 30 + (idx * 6));
                animStateTo.add(ViewProperty.AUTO_ALPHA, 0d);

                IStateStyle folmeStateStyle = Folme.use(view).state();
                // Phase one starts now; phase two is posted below and reads the depth phase one
                // has reached by then.
                folmeStateStyle.to(animStateFrom, new AnimConfig[]{configure});

                // 200, 240 and 280 ms for indices 0 to 2, counted from this call.
                long delay = 40L * idx + 200L;
                view.postDelayed(() ->
                        animateStyleTo(folmeStateStyle, depth, lastDepthValue, animStateTo, animConfig), delay);
            }
            idx++;
        }
        // Closes the card 650 ms after the start, regardless of how far the springs have run.
        thumbsContainer.postDelayed(() ->
                onAnimationFinished()
        , 650l);
    }

    /**
     * Builds the tip line. While transferring, inProgress selects the 8-character limit; otherwise
     * the limit is 14 for sound records, notes and contacts and 7 for other file lists.
     */
    private void updateFileTips(boolean inProgress) {
        int maxChars;
        String tips;
        MiShareLogger.debug(TAG, "updateFileTips:" + inProgress);
        int fileCount = files == null ? 0 : files.size();
        // A single file falls through to the Wi-Fi and contact checks below, which look only at
        // tapData.
        if (fileCount > 1) {
            List fileNames = new ArrayList();
            List fileTypes = new ArrayList();
            // Each element must be a FileInfo, otherwise the cast throws.
            files.forEach(info -> addFileInfo(fileNames, fileTypes, (FileInfo) info));
            if (TapDataUtil.isSoundRecord(tapData) || TapDataUtil.isNote(tapData)) {
                maxChars = inProgress ? 8 : 14;
                tips = getContext().getString(R.string.count_and_size_of_file,
                        FileUtils.getDescForTapShare(getContext(), maxChars, tapData, files.size()),
                        MiShareUtils.formatSizeWithBrackets(totalSize));
            } else {
                maxChars = inProgress ? 8 : 7;
                tips = getContext().getString(R.string.count_and_size_of_file,
                        FileUtils.getFilesDescForOneHop(getContext(), fileNames, fileTypes, maxChars),
                        MiShareUtils.formatSizeWithBrackets(totalSize));
            }
            MiShareLogger.debug(TAG, "tips:" + tips);
        } else if (TapDataUtil.isWifi(tapData) && confirmButton != null) {
            int tipResId = RegionFlags.isGlobal
                    ? R.string.tap_share_send_this_wifi : R.string.tap_share_send_this_wlan;
            tips = getContext().getString(tipResId);
        } else if (!TapDataUtil.isContact(tapData) || TapDataUtil.getContactCount(tapData) <= 1) {
            tips = null;
        } else {
            maxChars = inProgress ? 8 : 14;
            // Multi-contact shares are described from the tap data with a count of 1.
            tips = FileUtils.getDescForTapShare(getContext(), maxChars, tapData, 1);
        }
        updateTips(tips);
    }

    private void refreshSendState() {
        if (remoteConnected) {
            if ((files != null && !files.isEmpty()) || tapData != null) {
                // The confirm button exists only when setup ran with notifyEnabled false;
                // without it the send starts by itself after 500 ms.
                if (confirmButton == null) {
                    getContentView().postDelayed(() -> startAutoSend(), 500l);
                } else {
                    confirmButton.setEnabledAnimated(true);
                }
                // Tips are rebuilt with the idle limits, and the card sweep stops once data is
                // ready.
                updateFileTips(false);
                stopCardSweep();
            } else if (!tipsEnabled) {
                // Reached when connected with no files or tap data and setup was called with
                // hasData false.
                updateTips(activity.getString(R.string.onehop_file_security_tips));
            }
        }
    }

    /**
     * hasData feeds tipsEnabled; notifyEnabled false adds the confirm and reject buttons, which
     * switches later logic from auto-send to manual confirm. The card sweep then starts over the
     * given thumbnails.
     */
    public void setup(boolean hasData, boolean notifyEnabled, List thumbs) {
        this.tipsEnabled = hasData;
        show();
        showThumbs(thumbs, null);
        if (!notifyEnabled) {
            showOptionButtons();
        }
        startCardSweep(thumbs);
    }

    public void setSendData(long size, List files, TapSendData tapData) {
        // A call with both files and tapData null is ignored, size included, so earlier data stays
        // in place.
        if (files != null || tapData != null) {
            this.totalSize = size;
            this.files = files;
            this.tapData = tapData;
            refreshSendState();
        }
    }

    /**
     * Any progress marks the transfer as running, which turns cancel into a move to the
     * background; the progress bar is shown only when rejectButton exists.
     */
    public void onProgress(float progress) {
        transferring = true;
        updateFileTips(true);
        if (rejectButton != null) {
            rejectButton.resetEffect();
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgressPercent(progress);
        }
    }

    /**
     * showSuccess runs as the progress bar's completion callback.
     */
    public void showSuccessAnim() {
        progressBar.showSuccess(() -> showSuccess());
    }

    @Override
    public void cancel(boolean forceClose) {
        if (remoteConnected) {
            if (transferring || cardSweepPending) {
                MiShareLogger.info(TAG, "cancel| go to background");
                super.cancel(forceClose);
                return;
            }
            finished = true;
            getShareService().cancelSend();
        } else {
            getShareService().cancel();
            super.cancel(forceClose);
        }
    }

    @Override
    public void onDeviceConnected(RemoteDevice device, boolean isAdvanceChannel) {
        // Runs the base handler first so refreshSendState sees its updated state; data stored
        // earlier by setSendData is re-evaluated here.
        super.onDeviceConnected(device, isAdvanceChannel);
        if (isShowing()) {
            refreshSendState();
        }
    }

    @Override
    protected void onRetryRequired() {
        // With a live connection and a confirmed send, shows the remote-refused error; otherwise
        // the card closes at once and the activity finishes.
        if (remoteConnected && canRefuse()) {
            showError(R.string.onehop_remote_refuse, -1);
        } else {
            closeNow();
            activity.finish();
        }
    }

    @Override
    public void onError(int direction, boolean isSender, int reason) {
        // Only the receiving-side case with direction 2 and reason 2 is intercepted: it marks the
        // manager finished and is not passed to the base handler.
        if (!isSender && direction == 2) {
            if (reason == 2) {
                finished = true;
                return;
            }
        }
        super.onError(direction, isSender, reason);
    }

    @Override
    protected List getThumbList() {
        // Either entry is null when showOptionButtons has not run; Arrays.asList keeps nulls and
        // returns a fixed-size list.
        return Arrays.asList(confirmButton, rejectButton);
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    protected void updateTipTexts(String tip, String subTip) {
        textSweeper.reset();
        super.updateTipTexts(tip, subTip);
    }

    @Override
    void onThumbsReady() {
        // The entry pose and springs start at once, while the tips animation and its sweep wait
        // 350 ms.
        tipsView.postDelayed(() -> showTips(), 350l);
        setupInitialState();
    }
}
