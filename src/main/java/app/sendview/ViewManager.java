/*
 * Runs a send-progress overlay inside a host Activity. The layout is inflated from a ViewStub on
 * the first show. After that, thumbnail cards, tip texts, a progress bar and an exit button are
 * filled and animated with Folme as transfer events arrive. Subclasses supply the layout id, the
 * list of thumbnails to dismiss, a hook after inflation, a hook after thumbnails are laid out, and
 * a retry hook. Card work is queued in a PendingHandler, which is released once the thumbnail
 * container is laid out and is cleared on close or error. The remoteConnected and closed flags are
 * shared state that onError, close and the exit button read.
 */
package app.sendview;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.blur.BlurHelper;
import app.fold.FoldableUtil;
import app.shadow.MaterialHelper;
import app.shadow.ShadowUtils;
import app.tap.MimeTypeUtils;
import app.tap.TapDataUtil;
import app.tap.ThumbnailUtil;
import app.mishare.util.ShareFileUtils;
import app.util2.MiShareLogger;
import app.util2.PendingHandler;
import app.util2.UIUtils;

import com.airbnb.lottie.LottieAnimationView;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.app.view.CircleProgressBar;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.file.ThumbInfo;
import com.miui.mishare.nfcshare.service.TransformUi2ServiceBridge;
import com.miui.mishare.tap.TapData;
import com.miui.mishare.view.cardeffect.CardSweepAnimator;
import com.miui.mishare.view.TextSweepController;
import com.miui.mishare.view.widget.CardMaterialLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import miuix.animation.Folme;
import miuix.animation.FolmeEase;
import miuix.animation.FolmeStyle;
import miuix.animation.ITouchStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.property.ViewProperty;
import miuix.colorful.texteffect.TextSweepEffectView;

public abstract class ViewManager {
    /**
     * Card container ids in fill order: list item 0 goes into the thumb3 container. At most three
     * thumbnails are shown, and further list entries are ignored.
     */
    private static final int[] thumbContainerIds = {R.id.one_hop_trans_thumb3_container, R.id.one_hop_trans_thumb2_container,
            R.id.one_hop_trans_thumb1_container};
    private View contentView;
    protected View thumbsContainer;
    protected TextView tipsView;
    protected TextView subTipsView;
    /**
     * Set by onDeviceConnected and cleared by onDeviceDisconnected. onError reads it to choose the
     * tip, or to hand over to onRetryRequired.
     */
    protected boolean remoteConnected;
    protected CircleProgressBar progressBar;
    private ViewGroup optionContainer;
    protected TextView exitButton;
    /**
     * Set by close and cleared by show. isShowing and onExitClick check it, so a closed overlay
     * counts as not showing and ignores exit taps.
     */
    protected boolean closed;
    /**
     * Set by setPendingCardSweep and cleared in onDeviceConnected only when the channel is an
     * advance channel.
     */
    protected boolean cardSweepPending;
    protected CardSweepAnimator cardSweeper;
    /**
     * Null until the first showThumbs, which creates it. Before it becomes ready, postToCard tasks
     * wait in it. Both close and onError clear it.
     */
    private PendingHandler cardContainer;
    /**
     * Cards filled by the latest showThumbs call, in fill order. Each call rebuilds the list, and
     * dismissCards scales these cards out.
     */
    protected final List<View> thumbViews = new ArrayList<>();
    /**
     * Inflated from its stub the first time a Wi-Fi tap is shown, then reused.
     */
    private View wifiAnimView;
    protected TextSweepController textSweeper = new TextSweepController();
    private final ViewStub viewStub;
    protected final Activity activity;

    public ViewManager(Activity activity) {
        // getLayoutId runs here, before any subclass field initialisers, so it must return a
        // constant and not depend on subclass state.
        this.viewStub = activity.findViewById(getLayoutId());
        this.activity = activity;
    }

    /**
     * If showThumbs has not created the container yet, the task runs at once on the calling thread
     * instead of being queued.
     */
    protected void postToCard(Runnable runnable) {
        PendingHandler pendingHandler = this.cardContainer;
        if (pendingHandler != null) {
            pendingHandler.runWhenReady(runnable);
        } else {
            MiShareLogger.warn("ViewManager", "card container has not init");
            runnable.run();
        }
    }

    /**
     * Each view scales to 0.9 on press and back to 1.0 on release, with no tint. A Folme error is
     * logged, and the remaining views in the array are then left without the effect.
     */
    protected void setTouchAnimation(View... views) {
        try {
            for (View view : views) {
                Folme.use(view).touch().setScale(0.9f, ITouchStyle.TouchType.DOWN).setScale(1.0f, ITouchStyle.TouchType.UP).setTint(0).handleTouchOf(view, true, new AnimConfig[0]);
            }
        } catch (Throwable e) {
            MiShareLogger.errorWithThrowable("ViewManager", "setButtonTouch error", e);
        }
    }

    public void onDeviceConnected(RemoteDevice remoteDevice, boolean isAdvanceChannel) {
        this.remoteConnected = true;
        // A pending card sweep is cleared only on an advance channel. The connected flag is set
        // either way.
        if (this.cardSweepPending && isAdvanceChannel) {
            this.cardSweepPending = false;
        }
    }

    public void onDeviceDisconnected() {
        this.remoteConnected = false;
    }

    /**
     * Inflation and view lookup happen only on the first call. Later calls only clear closed and
     * make the content visible again.
     */
    public void show() {
        this.closed = false;
        if (this.contentView == null) {
            MiShareLogger.info("ViewManager", "init");
            this.contentView = this.viewStub.inflate();
            this.optionContainer = this.contentView.findViewById(R.id.option_container);
            this.exitButton = this.contentView.findViewById(R.id.tv_exit);
            // Announce the exit text as a button for accessibility services
            this.exitButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo accessibilityNodeInfo) {
                    super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
                    accessibilityNodeInfo.setClassName(Button.class.getName());
                }
            });
            // Deferred until the content is laid out, because applyInsets reads the root window
            // insets. Because this runs only on first inflation, the bottom inset is added to the
            // exit button margin once.
            UIUtils.runWhenLaidOut(this.contentView, new Runnable() {
                @Override
                public final void run() {
                    ViewManager.this.applyInsets();
                }
            });
            this.exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    ViewManager.this.onExitClick(view);
                }
            });
            this.progressBar = this.contentView.findViewById(R.id.progress_trans);
            this.tipsView = this.contentView.findViewById(R.id.tv_tips);
            this.subTipsView = this.contentView.findViewById(R.id.tv_sub_tips);
            // Tips start transparent but still laid out. updateTip later animates them in or sets
            // their visibility.
            hideViews(this.tipsView);
            hideViews(this.subTipsView);
            setTextShadow(this.tipsView);
            setTextShadow(this.subTipsView);
            // The subclass hook runs once, after the shared views are bound.
            onViewInflated(this.contentView);
        }
        MiShareLogger.info("ViewManager", "show");
        this.contentView.setVisibility(View.VISIBLE);
    }

    /**
     * A subTipRes of -1 means no sub tip, which hides the sub tip view. This needs show to have
     * run first, since the progress bar and exit button are bound there. The thumbnail stack is
     * dimmed only if showThumbs has already run.
     */
    protected void showError(int tipRes, int subTipRes) {
        String subTip;
        String tip = this.activity.getString(tipRes);
        if (subTipRes == -1) {
            subTip = null;
        } else {
            subTip = this.activity.getString(subTipRes);
        }
        updateTipTexts(tip, subTip);
        this.progressBar.reset();
        animateChildrenOut();
        this.exitButton.setText(getContext().getString(R.string.btn_exit_send));
        this.exitButton.setVisibility(View.VISIBLE);
        animateExitButton();
        View view = this.thumbsContainer;
        if (view != null) {
            Folme.use(view.findViewById(R.id.one_hop_trans_thumbs_container)).state().to(ViewProperty.ALPHA, Float.valueOf(0.3f), new AnimConfig().setEase(FolmeEase.sineOut(300L)));
            return;
        }
        MiShareLogger.warn("ViewManager", "showError|card container not ready yet");
    }

    private void animateExitButton() {
        // Jumps straight to alpha 0 and scale 0.95, then springs to full size and alpha 1.
        Folme.use(this.exitButton).state().setTo(ViewProperty.ALPHA, 0, ViewProperty.SCALE_X, Float.valueOf(0.95f), ViewProperty.SCALE_Y, Float.valueOf(0.95f)).to(ViewProperty.SCALE_X, Float.valueOf(1.0f), ViewProperty.SCALE_Y, Float.valueOf(1.0f), ViewProperty.ALPHA, 1, new AnimConfig().setEase(FolmeEase.spring(1.0f, 0.35f)));
    }

    private void animateChildrenOut() {
        // Running animations are removed before the fade-out. Children that are already hidden or
        // fully transparent are not animated.
        for (int index = 0; index < this.optionContainer.getChildCount(); index++) {
            View childAt = this.optionContainer.getChildAt(index);
            Folme.remove(childAt);
            if (childAt.getVisibility() == View.VISIBLE && childAt.getAlpha() != 0.0f) {
                Folme.use(childAt).state().to(ViewProperty.SCALE_X, Float.valueOf(0.85f), ViewProperty.SCALE_Y, Float.valueOf(0.85f), ViewProperty.AUTO_ALPHA, 0, new AnimConfig().setEase(FolmeEase.spring(1.0f, 0.2f)));
            }
        }
    }

    /**
     * Does nothing unless the sweeper is active. Otherwise it starts the effect on the view found
     * by id in the content and syncs it with textView.
     */
    protected void playTextSweep(int sweepViewId, TextView textView) {
        if (this.textSweeper.isActive()) {
            TextSweepEffectView textSweepEffectView = this.contentView.findViewById(sweepViewId);
            this.textSweeper.startEffect(textSweepEffectView);
            this.textSweeper.syncText(textView);
        }
    }

    public void showThumbs(List<ThumbInfo> list, TapData tapData) {
        if (this.contentView == null) {
            MiShareLogger.info("ViewManager", "showThumbs not inflate");
            return;
        }
        MiShareLogger.info("ViewManager", "showThumbs");
        // The container and its PendingHandler are created only once. The handler becomes ready on
        // the container's first layout pass, which lets queued postToCard tasks run.
        if (this.thumbsContainer == null) {
            this.thumbsContainer = this.contentView.findViewById(R.id.one_hop_trans_thumbs);
            PendingHandler pendingHandler = new PendingHandler(true);
            this.cardContainer = pendingHandler;
            UIUtils.runWhenLaidOut(this.thumbsContainer, new Runnable() {
                @Override
                public final void run() {
                    pendingHandler.ready();
                }
            });
        }
        this.thumbsContainer.setVisibility(View.VISIBLE);
        int size = list.size();
        this.thumbViews.clear();
        String wifiName = "";
        int index = 0;
        // Example: with two thumbnails, thumb3 and thumb2 show list items 0 and 1, thumb1 is set
        // to GONE, and thumbViews ends with two cards.
        for (int containerId : thumbContainerIds) {
            CardMaterialLayout cardMaterialLayout = this.thumbsContainer.findViewById(containerId);
            if (index < size) {
                cardMaterialLayout.setVisibility(View.VISIBLE);
                ThumbInfo thumbInfo = list.get(index);
                // Blur is on only for thumbnails that are not images.
                cardMaterialLayout.setBlurEnable(!thumbInfo.isImage());
                ImageView imageView = (ImageView) cardMaterialLayout.getChildAt(0);
                MiShareLogger.info("ViewManager", "tapData :" + tapData);
                // wifiName stays empty when tapData is null.
                if (tapData != null) {
                    wifiName = TapDataUtil.getWifiName(tapData);
                }
                // For a Wi-Fi tap every visible card shows the generated Wi-Fi thumb instead of
                // the item's own bitmap.
                imageView.setImageBitmap(TapDataUtil.isWifi(tapData) ? ThumbnailUtil.createTapShareWifiThumb(this.activity, wifiName, tapData.getPackageName()).getBitmap() : thumbInfo.getBitmap());
                imageView.setTag(R.id.tag_is_img, Boolean.valueOf(MimeTypeUtils.isImageOrVideoType(thumbInfo.getTag())));
                // Only the front card (index 0) gets a type badge, and only for a video or
                // live-image tag. If both checks match, the video icon wins.
                if (index == 0 && (MimeTypeUtils.isVideoType(thumbInfo.getTag()) || ShareFileUtils.isLiveImageMime(thumbInfo.getTag()))) {
                    ImageView typeBadge = cardMaterialLayout.findViewById(R.id.icon_type);
                    typeBadge.setVisibility(View.VISIBLE);
                    ShadowUtils.applyDefaultShadow(typeBadge);
                    if (MimeTypeUtils.isVideoType(thumbInfo.getTag())) {
                        typeBadge.setImageResource(R.drawable.icon_video);
                    } else if (ShareFileUtils.isLiveImageMime(thumbInfo.getTag())) {
                        typeBadge.setImageResource(R.drawable.icon_live_photo);
                    }
                }
                MiShareLogger.info("ViewManager", "index: " + index);
                // Only the front card of a Wi-Fi tap sets up the animation view, titled with
                // wifiName.
                if (TapDataUtil.isWifi(tapData) && index == 0) {
                    if (this.wifiAnimView == null) {
                        this.wifiAnimView = ((ViewStub) this.thumbsContainer.findViewById(R.id.view_stub_wifi_anim)).inflate();
                    }
                    View inflate = this.wifiAnimView;
                    ((TextView) inflate.findViewById(R.id.tv_title)).setText(wifiName);
                    ((LottieAnimationView) inflate.findViewById(R.id.iv_wifi_anim)).setVisibility(View.VISIBLE);
                }
                this.thumbViews.add(cardMaterialLayout);
                index++;
            } else {
                cardMaterialLayout.setVisibility(View.GONE);
            }
        }
        // onThumbsReady waits in the card container until the thumbnail container has been laid
        // out.
        postToCard(new Runnable() {
            @Override
            public final void run() {
                ViewManager.this.onThumbsReady();
            }
        });
    }

    abstract void onThumbsReady();

    protected void startCardSweep(List<ThumbInfo> list) {
        // Runs only on Android 12 (S) or later and with a non-empty list, and needs
        // thumbsContainer set by showThumbs. It is transparent only when the first item is not an
        // image and its bitmap has alpha, so an image thumbnail always gives false. The sweep
        // targets thumb3, the front card.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !list.isEmpty()) {
            ThumbInfo thumbInfo = list.get(0);
            boolean transparent = true;
            if (thumbInfo.isImage() || !thumbInfo.getBitmap().hasAlpha()) {
                transparent = false;
            }
            MiShareLogger.info("ViewManager", "startCardSweep:" + transparent);
            this.cardSweeper = new CardSweepAnimator(this.thumbsContainer.findViewById(R.id.one_hop_trans_thumb3), transparent);
            this.cardSweeper.start();
        }
    }

    protected void stopCardSweep() {
        CardSweepAnimator cardSweepAnimator = this.cardSweeper;
        if (cardSweepAnimator != null) {
            cardSweepAnimator.stop();
        }
    }

    protected void updateTips(String tip) {
        updateTipTexts(tip, null);
    }

    protected void updateTipTexts(String tip, String subTip) {
        MiShareLogger.info("ViewManager", "updateTips:" + tip);
        updateTip(this.tipsView, tip);
        updateTip(this.subTipsView, subTip);
    }

    /**
     * Null or empty text hides the view and leaves its old text in place. While the thumbnails are
     * visible the change is animated. Otherwise the visibility is set directly.
     */
    private void updateTip(TextView textView, String text) {
        if (textView != null) {
            int visibility = View.VISIBLE;
            if (TextUtils.isEmpty(text)) {
                visibility = View.GONE;
            } else {
                textView.setText(text);
                textView.announceForAccessibility(text);
            }
            View container = this.thumbsContainer;
            if (container != null && container.getVisibility() == View.VISIBLE) {
                MiShareLogger.info("ViewManager", "updateTips|show anim");
                setViewsVisible(visibility == View.VISIBLE, textView);
                return;
            }
            textView.setVisibility(visibility);
        }
    }

    /**
     * Showing fades in over 300 ms and hiding over 100 ms, both with sineOut. Show animates only
     * views not already VISIBLE at alpha 1, and hide only views that are VISIBLE. Null entries are
     * skipped, and any running animation is removed first.
     */
    protected void animateViews(boolean show, AnimConfig animConfig, View... views) {
        long duration = 100;
        if (show) {
            duration = 300;
        }
        animConfig.setEase(FolmeEase.sineOut(duration));
        if (show) {
            for (View view : views) {
                if (view != null) {
                    Folme.remove(view);
                    if (view.getVisibility() != View.VISIBLE || view.getAlpha() != 1.0f) {
                        Folme.use(view).visible().show(animConfig);
                    }
                }
            }
            return;
        }
        for (View view : views) {
            if (view != null) {
                Folme.remove(view);
                if (view.getVisibility() == View.VISIBLE) {
                    Folme.use(view).visible().hide(animConfig);
                }
            }
        }
    }

    protected void setViewsVisible(boolean visible, View... views) {
        animateViews(visible, new AnimConfig(), views);
    }

    protected void dismissCards() {
        List<CardMaterialLayout> thumbList = getThumbList();
        // The set merges the subclass thumbnail list with the exit, progress and tip views, so a
        // view listed in both places is hidden once. Null views in it are skipped by animateViews.
        HashSet hashSet = new HashSet(thumbList);
        hashSet.addAll(Arrays.asList(new View[]{this.exitButton, this.progressBar, this.tipsView, this.subTipsView}));
        if (!hashSet.isEmpty()) {
            setViewsVisible(false, (View[]) hashSet.toArray(new View[0]));
        }
        // Scale uses a spring while alpha uses its own 100 ms sineOut, so each card fades before
        // it finishes shrinking to half size.
        AnimConfig config = new AnimConfig().setEase(FolmeEase.spring(0.95f, 0.45f));
        config.setSpecial(ViewProperty.AUTO_ALPHA, FolmeEase.sineOut(100L), new float[0]);
        for (View view : this.thumbViews) {
            Folme.remove(view);
            Folme.use(view).state().to(ViewProperty.SCALE_X, Float.valueOf(0.5f), ViewProperty.SCALE_Y, Float.valueOf(0.5f), ViewProperty.AUTO_ALPHA, 0, config);
        }
    }

    protected abstract List<CardMaterialLayout> getThumbList();

    /**
     * Unlike close, this always finishes the host activity right after closing.
     */
    public void cancel(boolean animate) {
        MiShareLogger.info("ViewManager", "cancel:" + animate);
        close(animate);
        this.activity.finish();
    }

    /**
     * Always closes with the dismiss animation.
     */
    public final void closeNow() {
        close(true);
    }

    /**
     * Acts only while showing: once closed is set, further calls are only logged. It stops the
     * text sweep, drops queued card tasks and stops the card sweep. With animate false, the views
     * are left as they are.
     */
    public final void close(boolean animate) {
        if (isShowing()) {
            this.closed = true;
            this.textSweeper.stopEffect();
            PendingHandler pendingHandler = this.cardContainer;
            if (pendingHandler != null) {
                pendingHandler.clear();
            }
            stopCardSweep();
            if (animate) {
                dismissCards();
                return;
            }
            return;
        }
        MiShareLogger.info("ViewManager", "close | not show");
    }

    protected View getContentView() {
        return this.contentView;
    }

    private void applyInsets() {
        ViewGroup.MarginLayoutParams exitButtonParams = (ViewGroup.MarginLayoutParams) this.exitButton.getLayoutParams();
        WindowInsets rootWindowInsets = this.contentView.getRootWindowInsets();
        // Orientation 2 is landscape. In portrait, or on a foldable that is not expanded, the
        // bottom inset is added to the exit button's existing bottom margin. Otherwise the margins
        // are replaced: the exit button and card get the top inset, and the tips get the bottom
        // inset.
        if (this.activity.getResources().getConfiguration().orientation != 2 || (FoldableUtil.isFoldable(this.activity) && !FoldableUtil.isFoldableExpanded(this.activity))) {
            exitButtonParams.bottomMargin += rootWindowInsets.getSystemWindowInsetBottom();
            return;
        }
        exitButtonParams.topMargin = rootWindowInsets.getSystemWindowInsetTop();
        ViewGroup.MarginLayoutParams cardParams = (ViewGroup.MarginLayoutParams) this.contentView.findViewById(R.id.v_card).getLayoutParams();
        ViewGroup.MarginLayoutParams tipsParams = (ViewGroup.MarginLayoutParams) this.contentView.findViewById(R.id.v_tips).getLayoutParams();
        cardParams.topMargin = rootWindowInsets.getSystemWindowInsetTop();
        tipsParams.bottomMargin = rootWindowInsets.getSystemWindowInsetBottom();
    }

    protected abstract int getLayoutId();

    /**
     * Used on both tip views during inflation, with the fixed colour and size arrays below.
     */
    protected void setTextShadow(TextView textView) {
        BlurHelper.apply(textView, true, new int[]{1719960708, 1308622847}, new int[]{18, 3});
    }

    /**
     * Only views attached to a window are changed. Other views are logged and left as they are.
     */
    protected void fixShadowBottom(View... views) {
        for (View view : views) {
            if (view.isAttachedToWindow()) {
                MaterialHelper.moveBottomPaddingToMargin(view);
            } else {
                MiShareLogger.warn("ViewManager", "fixShadowBottom| has not attach:" + view);
            }
        }
    }

    /**
     * Ignored once closed, so repeated taps finish the activity only once.
     */
    private void onExitClick(View view) {
        if (!this.closed) {
            closeNow();
            this.activity.finish();
        }
    }

    /**
     * Valid only after show has inflated the content, which happens before any of its callers
     * here.
     */
    protected Context getContext() {
        return this.contentView.getContext();
    }

    /**
     * Looks up the bridge from the content's context on each call.
     */
    protected final TransformUi2ServiceBridge getShareService() {
        return TransformUi2ServiceBridge.getInstance(getContext());
    }

    /**
     * True once close has started; the overlay may still be animating out.
     */
    protected boolean isClosing() {
        return this.closed;
    }

    public boolean isShowing() {
        View view = this.contentView;
        // True only when the content is inflated, VISIBLE, and close has not run since the last
        // show.
        return view != null && view.getVisibility() == View.VISIBLE && !this.closed;
    }

    protected boolean isExitVisible() {
        View view = this.exitButton;
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Card work is stopped before a tip is chosen, even when onRetryRequired takes over. The
     * default tip is the short connect error with no sub tip.
     */
    public void onError(int errorType, boolean byRemote, int errorCode) {
        stopCardSweep();
        PendingHandler pendingHandler = this.cardContainer;
        if (pendingHandler != null) {
            pendingHandler.clear();
        }
        int tipRes = R.string.err_send_short_connect_error;
        int subTipRes = -1;
        switch (errorType) {
            // Type 0: code 37 gives the Wi-Fi cannot-share tip; any other code keeps the default.
            case 0:
                if (errorCode == 37) {
                    tipRes = R.string.tap_share_wifi_cannot_share;
                }
                break;
            // Type 1: while connected the tip is share_failed, and code 11 adds the timeout sub
            // tip. While not connected the default tip stays and there is no sub tip.
            case 1:
                if (this.remoteConnected && errorCode == 11) {
                    subTipRes = R.string.share_file_timeout;
                }
                if (this.remoteConnected) {
                    tipRes = R.string.share_failed;
                }
                break;
            // Type 2 from the remote side: code 1 gives refuse and any other code gives remote
            // cancel. Locally, code 9 while disconnected keeps the default tip, and other codes
            // give share_canceled.
            case 2:
                if (byRemote) {
                    if (errorCode == 1) {
                        tipRes = R.string.onehop_remote_refuse;
                    } else {
                        tipRes = R.string.onehop_remote_cancel;
                    }
                } else if (errorCode == 9) {
                    // Connected peer dropped the transfer: let the subclass retry instead of showing a tip
                    if (this.remoteConnected) {
                        onRetryRequired();
                        return;
                    }
                } else {
                    tipRes = R.string.share_canceled;
                }
                break;
            // Unknown types set tipRes to 0, which shows nothing and only logs.
            default:
                tipRes = 0;
                break;
        }
        if (tipRes == 0) {
            MiShareLogger.warn("ViewManager", "onError| no tip");
        } else {
            showError(tipRes, subTipRes);
        }
    }

    protected abstract void onViewInflated(View view);

    public void setPendingCardSweep() {
        // Only sets the flag, which onDeviceConnected clears when it sees an advance channel.
        this.cardSweepPending = true;
    }

    protected abstract void onRetryRequired();

    /**
     * Only sets alpha to 0. Visibility and layout space are unchanged, so the views can later be
     * faded in.
     */
    protected void hideViews(View... views) {
        for (View view : views) {
            view.setAlpha(0.0f);
        }
    }
}
