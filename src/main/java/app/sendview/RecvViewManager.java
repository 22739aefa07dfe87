/*
 * Drives the receive card of a tap-to-share transfer: it sets up the accept, reject and cancel
 * buttons, animates the incoming thumbnails, and switches the tip text and buttons as the transfer
 * moves from confirmation through progress to completion or error. onDeviceConnected records
 * whether the sender shares the account, and onStartReceive then uses that flag, with the
 * related-scene flag, either to wait for the user or to confirm at once. Files collected through
 * addPendingFile are, on completion, media-scanned on a worker thread by ShareIntentBuilder. The
 * resulting intent is launched on the UI thread with a gallery transition that also plays the open
 * animation and finishes the activity. Wi-Fi tap data takes a separate path that shows a Wi-Fi
 * animation and a completion button instead of a progress bar.
 */
package app.sendview;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.tap.TapDataUtil;

import com.airbnb.lottie.LottieAnimationView;
import com.miui.mishare.MiShareApplication;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.tap.TapRecvData;
import com.miui.mishare.view.IntentBuilder;
import com.miui.mishare.view.widget.BlurBgButton;

import app.util2.MiShareLogger;
import app.util2.FileUtils;
import app.util2.MediaScanUtil;
import app.util2.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import miuix.animation.Folme;
import miuix.animation.FolmeEase;
import miuix.animation.FolmeStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.base.AnimSpecialConfig;
import miuix.animation.listener.TransitionListener;
import miuix.animation.property.ViewProperty;

import region.RegionFlags;

import app.mishare.util.HapticUtils;
import app.mishare.util.MainHandler;
import app.display.DimenUtils;
import app.mishare.util.SoundPoolUtils;

public class RecvViewManager extends ViewManager {
    private BlurBgButton rejectButton;
    private BlurBgButton acceptButton;
    private TextView tipsView2;
    private BlurBgButton cancelButton;
    /**
     * Set only by showReceivingView and never cleared in this class; it stops onReceiveProgress
     * from rerunning the receiving-view setup, and with cardSweepPending it decides whether cancel
     * asks the service to cancel the receive.
     */
    private boolean isReceiving;
    /**
     * Total byte count from onStartReceive, formatted in brackets into the file description.
     */
    private Long totalSize;
    /**
     * Taken from the remote device's "sameAccount" extra in onDeviceConnected, false when the
     * device is null; it must be set before onStartReceive to pick the confirmation path.
     */
    private boolean sameAccount;

    public RecvViewManager(Activity activity) {
        super(activity);
    }

    /**
     * Files reported during the transfer; cleared at each onStartReceive so an earlier receive is
     * not reshared, and handed to ShareIntentBuilder on success.
     */
    public final List pendingFiles = new ArrayList();
    /**
     * Files announced at start; only its size and entries feed the description, while pendingFiles
     * is what gets opened.
     */
    private List fileList;


    /**
     * Wires the three buttons to their handlers, hides them and the second tip line, then fades
     * the tip line in and starts the sweep over it only when that fade completes. If the remote
     * side is already connected the tip text is refreshed here, because updateTipsText does
     * nothing while tipsView2 is still null, so an earlier onDeviceConnected left it unset.
     */
    private void setupButtons(View mainView) {
        setTouchAnimation(this.rejectButton, this.acceptButton, this.cancelButton);
        fixShadowBottom(this.rejectButton, this.acceptButton, this.cancelButton);
        this.rejectButton.setOnClickListener(this::onRejectClicked);
        this.cancelButton.setOnClickListener(this::onCancelClicked);
        this.acceptButton.setOnClickListener(this::onAcceptClicked);
        this.progressBar.setVisibility(View.INVISIBLE);
        this.tipsView2 = mainView.findViewById(R.id.tv_recv_tips);
        hideViews(this.tipsView2, this.acceptButton, this.cancelButton, this.rejectButton);
        setTextShadow(this.tipsView2);
        AnimConfig animConfig = (new AnimConfig()).addListeners(new TransitionListener() {
            @Override
            public void onComplete(Object toTag) {
                RecvViewManager.this.playTextSweep(R.id.tv_recv_tips_sweep, RecvViewManager.this.tipsView2);
            }
        });
        animateViews(true, animConfig, this.tipsView2);
        if (this.remoteConnected) {
            this.updateTipsText();
        }

    }

    /**
     * Called per finished file; the call order is the order later scanned and shared.
     */
    public void addPendingFile(FileInfo info) {
        pendingFiles.add(info);
    }

    /**
     * Reuses the exit button as a wait-in-background label.
     */
    public void showWaitingBackground() {
        setViewsVisible(true, exitButton);
        exitButton.setText(getContext().getString(R.string.background_wait));
    }

    @Override
    protected int getLayoutId() {
        return R.id.layout_recv;
    }

    /**
     * Both confirmation buttons start GONE so nothing shows until onStartReceive decides;
     * setupButtons relies on these fields being found first.
     */
    @Override
    protected void onViewInflated(View mainView) {
        this.acceptButton = mainView.findViewById(R.id.bt_recv_accept);
        this.rejectButton = mainView.findViewById(R.id.bt_recv_reject);
        this.cancelButton = mainView.findViewById(R.id.bt_recv_cancel);
        this.acceptButton.setVisibility(View.GONE);
        this.rejectButton.setVisibility(View.GONE);
        setupButtons(mainView);
    }

    private TapRecvData tapRecvData;

    /**
     * Entry point when the sender starts a transfer. The card is shown before the thumbnails are
     * set up, the pending list is reset, and the tip line and exit button are hidden in favour of
     * the file description. The chosen next step is handed to postToCard rather than run inline.
     */
    public void onStartReceive(List fileList, long totalSize, List thumbs, TapRecvData tapRecvData, boolean isRelativeScene) {
        this.tapRecvData = tapRecvData;
        this.fileList = fileList;
        this.totalSize = totalSize;

        show();

        pendingFiles.clear();
        remoteConnected = true;
        showThumbs(thumbs, tapRecvData);

        setViewsVisible(false, this.tipsView2);
        setViewsVisible(false, this.exitButton);
        textSweeper.stop();

        showFileDesc(this.sameAccount);

        // With a different account and no related scene, the user must press accept or reject.
        // Otherwise the receive is accepted on its own.
        final Runnable kickFunc;
        if (!sameAccount && !isRelativeScene) {
            kickFunc = this::hideAcceptRejectButtons;
        } else {
            kickFunc = this::beginReceiveAnim;
        }
        postToCard(kickFunc);
    }

    @Override
    public void onDeviceConnected(RemoteDevice remoteDevice, boolean isAdvanceChannel) {
        super.onDeviceConnected(remoteDevice, isAdvanceChannel);
        this.sameAccount = remoteDevice != null && remoteDevice.getExtras().getBoolean("sameAccount");
        this.updateTipsText();
    }

    @Override
    protected void showError(int errorCode, int extra) {
        super.showError(errorCode, extra);
        // A visible second tip line is reused to show the error string resource, and its sweep is
        // stopped so the error text stays still.
        if (this.tipsView2.getVisibility() == 0) {
            this.tipsView2.setText(errorCode);
            this.textSweeper.stop();
        }

    }

    /**
     * For non-Wi-Fi data the first call switches the card into receiving mode and redraws the
     * description; every call resets the cancel effect and sets the bar to the given fraction, 1f
     * meaning complete. Wi-Fi shares show no bar; the confirmation buttons collapse instead.
     * Ignored while the card is not showing.
     */
    public void onReceiveProgress(float progress) {
        MiShareLogger.debug("RecvViewManager", "onReceiveProgress: " + progress);
        if (!isShowing()) {
            return;
        }
        if (!TapDataUtil.isWifi(tapRecvData)) {
            if (!isReceiving) {
                showReceivingView();
                showFileDesc(true);
            }

            cancelButton.resetEffect();
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgressPercent(progress);
        } else {
            centerButtons(rejectButton, acceptButton);
            showFileDesc(true);
        }
    }

    /**
     * The Wi-Fi check uses the tap data stored at start; the argument is what is passed on for
     * sharing.
     */
    public void onReceiveComplete(TapRecvData tapRecvData) {
        MiShareLogger.debug("RecvViewManager", "showReceivingComplete");
        if (!isShowing()) {
            return;
        }
        if (!TapDataUtil.isWifi(this.tapRecvData)) {
            // If no progress was ever reported, a call with 1f first puts the card into receiving
            // mode so the success animation has a visible bar. Cancel is made unclickable so it
            // cannot interrupt the success callback.
            if (!isReceiving) {
                onReceiveProgress(1f);
            }
            cancelButton.setClickable(false);
            progressBar.showSuccess(() -> {
                playSuccessAndShare(tapRecvData);
            });
        } else {
            // Wi-Fi completion: confirmation and cancel buttons go away, the exit button becomes a
            // "complete" button and the Wi-Fi animation is swapped back for the thumbnail.
            updateTips(getContext().getString(R.string.tap_share_wifi_connect_success));
            setViewsVisible(false, acceptButton, rejectButton, cancelButton);
            setViewsVisible(true, exitButton);
            showWifiAnim(false);
            this.exitButton.setText(R.string.complete);
        }
    }

    /**
     * Runs after the progress bar's success animation: hides cancel, gives haptic and sound
     * feedback, then starts sharing the files.
     */
    private void playSuccessAndShare(TapRecvData tapRecvData) {
        setViewsVisible(false, this.cancelButton);

        HapticUtils.performLightTap(this.getContext());
        SoundPoolUtils.playSound(this.getContext(), R.raw.success);

        shareReceivedFiles(tapRecvData);
    }

    /**
     * Chooses what to tell the service from what is on screen: a visible accept button means the
     * user is still deciding, so a rejection is sent; when neither receiving nor waiting on a card
     * sweep, the receive itself is cancelled. The base cancel runs at the end in every case.
     */
    @Override
    public void cancel(boolean anim) {
        if (this.exitButton.getVisibility() == View.VISIBLE) {
            super.cancel(anim);
        } else if (this.acceptButton.getVisibility() == View.VISIBLE) {
            this.getShareService().notifyUserConfirm(false);
        } else if (!this.isReceiving && !this.cardSweepPending) {
            this.getShareService().cancelReceive();
        }

        super.cancel(anim);
    }

    /**
     * Restores the tip line if it was visible, then starts the thumbnail fly-in.
     */
    @Override
    void onThumbsReady() {
        if (tipsView.getVisibility() == View.VISIBLE) {
            setViewsVisible(true, tipsView);
        }
        showEnterAnim();
    }

    private void updateTipsText() {
        // The null check covers calls made before onViewInflated has found the view; the wording
        // follows the pending card sweep state.
        if (tipsView2 != null) {
            tipsView2.setText(cardSweepPending ? R.string.onehop_wait_for_connect_ap : R.string.onehop_recv_tips);
            textSweeper.start(tipsView2);
        }
    }

    @Override
    protected List getThumbList() {
        return Arrays.asList(acceptButton, cancelButton, rejectButton, tipsView2);
    }

    @Override
    public void setPendingCardSweep() {
        super.setPendingCardSweep();
        if (tipsView2 != null) {
            tipsView2.setText(R.string.onehop_wait_for_connect_ap);
            textSweeper.start(tipsView2);
        }
    }

    /**
     * A retry closes the card and ends the activity instead of retrying in place.
     */
    @Override
    protected void onRetryRequired() {
        closeNow();
        activity.finish();
    }

    @Override
    public void onError(int module, boolean fromRemote, int errorCode) {
        // A locally raised error with module 2 and code 2 is treated as the user's own cancel,
        // closing the card with animation instead of going through the base error handling.
        if (!fromRemote && module == 2 && errorCode == 2) {
            MiShareLogger.info("RecvViewManager", "onError| local cancel by user");
            super.cancel(true);
        } else {
            super.onError(module, fromRemote, errorCode);
        }

    }

    /**
     * Makes the reject and accept buttons visible so the user can decide; nothing is sent to the
     * service until one is clicked.
     */
    private void hideAcceptRejectButtons() {
        setViewsVisible(true, rejectButton, acceptButton);
    }

    /**
     * Confirms without user input and moves straight to the receiving view.
     */
    private void beginReceiveAnim() {
        showReceivingView();
        getShareService().notifyUserConfirm(true);
    }

    private void onCancelClicked(View v) {
        // For a Wi-Fi share the user is still declining the offer, so a negative confirmation is
        // sent; otherwise the running receive is cancelled. The card closes either way.
        if (TapDataUtil.isWifi(this.tapRecvData)) {
            this.getShareService().notifyUserConfirm(false);
        } else {
            this.getShareService().cancelReceive();
        }

        super.cancel(true);
    }

    private void onAcceptClicked(View v) {
        this.getShareService().notifyUserConfirm(true);
    }

    private void onRejectClicked(View v) {
        this.getShareService().notifyUserConfirm(false);
        super.cancel(true);
    }

    /**
     * If the confirmation buttons are showing they first collapse toward each other and the cancel
     * button pops in 30 ms later, so the two animations do not start together; with nothing to
     * collapse it appears at once.
     */
    private void showReceivingView() {
        MiShareLogger.debug("RecvViewManager", "showReceivingView");
        if (!isShowing()) {
            return;
        }
        int delay = 0;
        this.isReceiving = true;
        if (this.acceptButton.getVisibility() == View.VISIBLE) {
            centerButtons(this.rejectButton, this.acceptButton);
            delay = 30;
        }
        cancelButton.resetEffect();
        showButtonIn(delay, this.cancelButton);
    }

    /**
     * Animates each thumbnail from the status bar down into place, using the first thumbnail's
     * size and position; screen position replaces getY when positive. Example: status bar 80,
     * startY 1000, height 400 gives initTransY = 80 - 1000 - 200 = -1120. Skipped when there are
     * no thumbnails or the first has no size yet.
     */
    private void showEnterAnim() {
        View cardView;
        if (!thumbViews.isEmpty()) {
            cardView = thumbViews.get(0);
        } else {
            cardView = null;
        }

        if (cardView == null) {
            MiShareLogger.warn("RecvViewManager", "showEnterAnim, card view lost");
            return;
        }
        int cardWidth = cardView.getWidth();
        int carHeight = cardView.getHeight();
        if (cardWidth > 0 && carHeight > 0) {
            float startY = cardView.getY();
            int[] posTmp = new int[2];
            cardView.getLocationOnScreen(posTmp);
            if (posTmp[1] > 0) {
                startY = (float) posTmp[1];
            }
            int statusBarHeight = DimenUtils.getStatusBarHeight(getContext());
            int thumbCnt = thumbViews.size();
            // Thumbs start centered on the status bar and fly down into place
            float initTransY = (float) (statusBarHeight) - startY - (float) carHeight / 2f;
            MiShareLogger.debug("RecvViewManager", "showEnterAnim(), cardWidth=" + cardWidth + ", carHeight=" + carHeight + ", initTransY=" + initTransY + ", thumbCnt=" + thumbCnt + ", initY=" + startY + ", statusBarHeight=" + statusBarHeight);
            int index = 0;
            for (View thumbView : (Iterable<View>) thumbViews) {
                // Each view is snapped to a small, tilted, transparent start pose, so a repeated
                // call restarts from the same pose.
                Folme.use(thumbView).state().setTo(ViewProperty.TRANSLATION_Y, initTransY, ViewProperty.SCALE_X, 0.3f, ViewProperty.SCALE_Y, 0.3f, ViewProperty.ROTATION, 0, ViewProperty.ROTATION_X, 60, ViewProperty.ALPHA, 0);
                float baseRotation = 0f;
                float baseAlpha = 1f;
                // Only the second and third thumbnails end tilted and dimmed, fanned at -5 and +5
                // degrees behind the first; later ones end like the first.
                if (index == 1) {
                    baseRotation = -5f;
                    baseAlpha = 0.5f;
                } else if (index == 2) {
                    baseRotation = 5f;
                    baseAlpha = 0.3f;
                }

                // Every property has its own delay that grows with the index, so cards land one
                // after another; for index 2, scale starts at 180 ms, translation at 200, alpha at
                // 140, X rotation at 160 and the final tilt at 530.
                AnimSpecialConfig scaleConfig = new AnimSpecialConfig();
                scaleConfig.setDelay(index * 30 + 120);
                scaleConfig.setEase(FolmeEase.spring(0.85f, 0.37f));
                AnimSpecialConfig transYConfig = new AnimSpecialConfig();
                transYConfig.setDelay(index * 40 + 120);
                transYConfig.setEase(FolmeEase.spring(0.75f, 0.52f));
                AnimSpecialConfig alphaConfig = new AnimSpecialConfig();
                alphaConfig.setDelay(index * 20 + 100);
                alphaConfig.setEase(FolmeEase.spring(1, 0.35f));
                AnimSpecialConfig rotateXConfig = new AnimSpecialConfig();
                rotateXConfig.setDelay(index * 40 + 80);
                rotateXConfig.setEase(FolmeEase.spring(1, 0.32f));
                AnimSpecialConfig rotateYConfig = new AnimSpecialConfig();
                rotateYConfig.setDelay(index * 40 + 450);
                rotateYConfig.setEase(FolmeEase.spring(0.95f, 0.2f));
                AnimConfig config = new AnimConfig();
                config.setSpecial(ViewProperty.SCALE_X, scaleConfig);
                config.setSpecial(ViewProperty.SCALE_Y, scaleConfig);
                config.setSpecial(ViewProperty.TRANSLATION_Y, transYConfig);
                config.setSpecial(ViewProperty.ALPHA, alphaConfig);
                config.setSpecial(ViewProperty.ROTATION_X, rotateXConfig);
                config.setSpecial(ViewProperty.ROTATION, rotateYConfig);
                Folme.use(thumbView).state().to(ViewProperty.TRANSLATION_Y, 0f, ViewProperty.SCALE_X, 1f, ViewProperty.SCALE_Y, 1f, ViewProperty.ROTATION_X, 0, ViewProperty.ALPHA, baseAlpha, ViewProperty.ROTATION, baseRotation, config);
                ++index;
            }
        } else {
            MiShareLogger.warn("RecvViewManager", "showEnterAnim, card not ready yet");
        }
    }

    /**
     * Zooms all thumbnails 2.2 times toward the vertical middle of the content view while fading
     * them out. Example: content height 2000 gives destY 1000; a container spanning 400 to 800 has
     * centre 600, so transY is 400.
     */
    private void playOpenAnim() {
        setViewsVisible(false, this.acceptButton, this.progressBar);
        int destY = this.getContentView().getHeight() / 2;
        View thumbContainer = getContentView().findViewById(R.id.one_hop_trans_thumbs_container);
        int centerY = (thumbContainer.getBottom() + thumbContainer.getTop()) / 2;
        int transY = destY - centerY;
        MiShareLogger.info("RecvViewManager", "openAnim|transY=" + transY);
        AnimConfig config = new AnimConfig();
        AnimSpecialConfig alphaConfig = new AnimSpecialConfig();
        alphaConfig.setEase(FolmeEase.spring(1f, 0.25f));
        alphaConfig.setDelay(20L);
        config.setSpecial(ViewProperty.ALPHA, alphaConfig);

        for (View thumbView : thumbViews) {
            Folme.use(thumbView).state().to(ViewProperty.SCALE_X, 2.2f, ViewProperty.SCALE_Y, 2.2f, ViewProperty.TRANSLATION_Y, transY, ViewProperty.ALPHA, 0, config);
        }
    }

    /**
     * Moves the view's X to the target while shrinking it to half size and fading it out through
     * auto alpha.
     */
    private static void hideButton(View view, int x, AnimConfig config) {
        MiShareLogger.info("RecvViewManager", "hideButton|delta=" + (x - view.getLeft()));
        Folme.use(view).state().to(ViewProperty.X, x, ViewProperty.SCALE_Y, 0.5f, ViewProperty.SCALE_X, 0.5f, ViewProperty.AUTO_ALPHA, 0, config);
    }

    private void centerButtons(View first, View second) {
        // Both buttons slide to the midpoint of their left edges and vanish there; with lefts 100
        // and 500 they meet at X 300. Alpha uses a separate 100 ms sine ease, so the fade ends
        // before the spring settles.
        int center = (first.getLeft() + second.getLeft()) / 2;
        AnimConfig config = (new AnimConfig()).setEase(FolmeEase.spring(0.9f, 0.3f)).setSpecial(ViewProperty.AUTO_ALPHA, FolmeEase.sineOut(100L));
        hideButton(first, center, config);
        hideButton(second, center, config);
    }

    private void shareReceivedFiles(TapRecvData tapRecvData) {
        MiShareLogger.debug("RecvViewManager", "openReceivedFiles");
        List files = this.pendingFiles;
        // Sharing needs pending files or tap data and never runs for Wi-Fi; in any other case the
        // card just closes.
        if ((!files.isEmpty() || tapRecvData != null) && !TapDataUtil.isWifi(tapRecvData)) {
            new ShareIntentBuilder().start(files, tapRecvData, (Consumer<Intent>) (intent) -> {
                startIntentOnUi(intent);
            });
        } else {
            MiShareLogger.warn("RecvViewManager", "openReceivedFiles| no file");
            super.cancel(true);
        }
    }

    private void startIntentOnUi(Intent intent) {
        // The intent arrives on the builder's worker thread, so it is posted to the UI thread, and
        // dropped if the activity is already finishing.
        if (this.activity.isFinishing()) {
            MiShareLogger.debug("RecvViewManager", "openReceivedFiles| activity already finish");
            return;
        }
        this.activity.runOnUiThread(() -> startIntentWithAnim(intent));
    }

    private void startIntentWithAnim(Intent intent) {
        MiShareLogger.debug("RecvViewManager", "openReceivedFiles| end");
        int transitionAnim = R.anim.anim_gallery_enter;
        // The custom enter animation reports its start to startGalleryExit on the main handler.
        // Without options, the open animation plays and the activity finishes before starting the
        // intent itself; otherwise the intent starts from the application context with the
        // animation bundle, and startGalleryExit later finishes the activity. A missing target
        // activity is only logged.
        ActivityOptions options = ActivityOptionsCompat.makeCustomAnimationWithListener(this.activity, transitionAnim, 0, MainHandler.getMainHandler(), (Consumer<Long>) this::startGalleryExit);
        try {
            if (options == null) {
                MiShareLogger.info("RecvViewManager", "get open gallery anim fail");
                this.playOpenAnim();
                this.activity.finish();
                this.activity.startActivity(intent);
            } else {
                this.activity.getApplication().startActivity(intent, options.toBundle());
            }
        } catch (ActivityNotFoundException e) {
            MiShareLogger.errorWithThrowable("RecvViewManager", "openReceivedFiles", e);
        }
    }

    /**
     * Plays the thumbnail zoom 20 ms after the gallery animation begins and finishes this activity
     * 500 ms later, unless it is already finishing or destroyed.
     */
    private void startGalleryExit(Long aLong) {
        MiShareLogger.info("RecvViewManager", "open gallery anim start");

        MainHandler.getMainHandler().postDelayed(() -> {
            this.playOpenAnim();
        }, 20L);
        if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
            MainHandler.getMainHandler().postDelayed(this.activity::finish, 500L);
        }

    }

    private static void addFileNameAndMime(List names, List mimeTypes, FileInfo info) {
        names.add(info.name);
        mimeTypes.add(info.mimeType);
    }

    /**
     * Snaps the view to half size and invisible, then springs it to full size after the delay,
     * fading in over 300 ms.
     */
    private void showButtonIn(int delay, View view) {
        Folme.use(view).state().setTo(ViewProperty.SCALE_Y, 0.5f, ViewProperty.SCALE_X, 0.5f, ViewProperty.AUTO_ALPHA, 0).to(ViewProperty.SCALE_Y, 1f, ViewProperty.SCALE_X, 1f, ViewProperty.AUTO_ALPHA, 1, (new AnimConfig()).setDelay(delay).setEase(FolmeEase.spring(0.65F, 0.4F)).setSpecial(ViewProperty.AUTO_ALPHA, FolmeEase.sineOut(300L)));
    }

    /**
     * Needs at least one thumbnail view; swaps the third thumbnail image for the Lottie Wi-Fi
     * animation or back, and does nothing if either view is missing.
     */
    private void showWifiAnim(boolean show) {
        View wifiAnimView = this.thumbViews.get(0).findViewById(R.id.view_wifi_anim);
        ImageView thumbImage = this.thumbViews.get(0).findViewById(R.id.one_hop_trans_thumb3);
        if (wifiAnimView != null && thumbImage != null) {
            LottieAnimationView lottieView = wifiAnimView.findViewById(R.id.iv_wifi_anim);
            if (show) {
                thumbImage.setVisibility(View.GONE);
                wifiAnimView.setVisibility(View.VISIBLE);
                lottieView.playAnimation();
            } else {
                thumbImage.setVisibility(View.VISIBLE);
                wifiAnimView.setVisibility(View.GONE);
                lottieView.cancelAnimation();
            }

        }
    }

    /**
     * Builds the line under the thumbnails. More than one file: a description plus bracketed total
     * size, from the tap-share describer for sound-record or note data, else from the name and
     * mime lists. Wi-Fi: a connecting prompt for the same account, with the Wi-Fi animation, or a
     * confirm-connect prompt otherwise, worded by region flag. Contacts with more than one entry:
     * a contact description. Anything else leaves the tip empty.
     */
    private void showFileDesc(boolean sameAccount) {
        MiShareLogger.debug("RecvViewManager", "showFileDesc:" + sameAccount);
        String tips = "";
        List files = this.fileList;
        if (files != null && files.size() > 1) {
            List names = new ArrayList();
            List mimeTypes = new ArrayList();
            files.forEach((Consumer<FileInfo>) (info) -> {
                addFileNameAndMime(names, mimeTypes, info);
            });
            if (!TapDataUtil.isSoundRecord(this.tapRecvData) && !TapDataUtil.isNote(this.tapRecvData)) {
                // The last argument is 6 for the same account and 5 otherwise, as 12 or 11 are
                // below.
                String fileDesc = FileUtils.getFilesDescForOneHop(getContext(), names, mimeTypes, sameAccount ? 6 : 5);
                tips = getContext().getString(R.string.count_and_size_of_file, fileDesc, MiShareUtils.formatSizeWithBrackets(this.totalSize));
            } else {
                int isSameAccount = sameAccount ? 12 : 11;
                String desc = FileUtils.getDescForTapShare(getContext(), isSameAccount, this.tapRecvData, this.fileList.size());
                tips = getContext().getString(R.string.count_and_size_of_file, desc, MiShareUtils.formatSizeWithBrackets(this.totalSize));
            }

            MiShareLogger.debug("RecvViewManager", "tips:" + tips);
        } else if (TapDataUtil.isWifi(this.tapRecvData)) {
            if (sameAccount) {
                showWifiAnim(true);
                tips = getContext().getString(RegionFlags.useWifiWording ? R.string.tap_share_connecting_this_wifi : R.string.tap_share_connecting_this_wlan);
            } else {
                tips = getContext().getString(RegionFlags.useWifiWording ? R.string.tap_share_is_connect_this_wifi : R.string.tap_share_is_connect_this_wlan);
            }
        } else if (TapDataUtil.isContact(this.tapRecvData) && TapDataUtil.getContactCount(this.tapRecvData) > 1) {
            int isSameAccount = !sameAccount ? 11 : 12;
            tips = FileUtils.getDescForTapShare(getContext(), isSameAccount, tapRecvData, 1);
        }

        this.updateTips(tips);
    }

    /**
     * Scans received files on a worker thread and builds the intent for them. The consumer is kept
     * reachable by this builder until the finished intent is handed to it.
     */
    static class ShareIntentBuilder {
        /**
         * Filled by ScanListener callbacks, one entry per completed scan; its size against the
         * input list decides when the latch opens.
         */
        final List scannedFiles = new ArrayList();
        private WeakReference consumerRef;
        /**
         * The strong field keeps the consumer alive while the builder works; only the weak
         * reference is read when delivering.
         */
        private Consumer consumer;

        private ShareIntentBuilder() {
        }

        /**
         * Returns at once; scanning and intent building run on the ThreadUtils executor, and the
         * consumer is called from there.
         */
        public void start(List files, TapRecvData data, Consumer consumer) {
            this.consumer = consumer;
            this.consumerRef = new WeakReference(consumer);
            ThreadUtils.execute(() -> {
                this.scanAndBuildIntent(files, data);
            });
        }

        /**
         * Starts one media scan per file and waits up to 1500 ms on a one-count latch that the
         * last completing scan releases. If a scan never completes, the wait times out and the
         * intent is built from whatever was scanned, possibly nothing. Contact data gets a file
         * intent, everything else a share intent, and the new-task flag allows starting it from
         * the application context.
         */
        private void scanAndBuildIntent(List files, TapRecvData data) {
            if (!files.isEmpty()) {
                CountDownLatch latch = new CountDownLatch(1);
                Iterator it = files.iterator();

                while (it.hasNext()) {
                    FileInfo info = (FileInfo) it.next();
                    MediaScanUtil.scanFiles(new String[]{info.path}, new ScanListener(this, info, files, latch));
                }

                try {
                    latch.await(1500L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    MiShareLogger.errorWithThrowable("RecvViewManager", "scan timeout", e);
                }
            }

            FileInfo[] arr = new FileInfo[this.scannedFiles.size()];
            scannedFiles.toArray(arr);

            Intent intent;
            if (TapDataUtil.isContact(data)) {
                intent = IntentBuilder.buildFileIntent(MiShareApplication.getInstance(), arr, data, true);
            } else {
                intent = IntentBuilder.buildShareIntent(MiShareApplication.getInstance(), arr, data, true, false);
            }

            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Consumer cc = (Consumer) this.consumerRef.get();
                if (cc != null) {
                    cc.accept(intent);
                }
            }

        }
    }
}
