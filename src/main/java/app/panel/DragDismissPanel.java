/*
 * Hosts caller content in a bottom-sheet style panel inside an activity and dismisses it by drag,
 * handle tap, back press or close. createContainer wraps the caller's view in a rounded frame
 * inside an inflated container, and attachView then looks up the dim, content, handle and
 * drag-area views and wires touch handling, so createContainer and attachView must run before any
 * touch or animation method. Drags translate the content and fade the dim layer; on release the
 * panel either springs back to rest or slides down by maxOffset and finishes the activity. Folme
 * animations report back through PanelTransitionListener, which clears the animating flag,
 * finishes the activity after a "dismiss" run and fires the SheetCallback events. A SheetCallback
 * and a DismissInterceptor can veto dismissal, and when the panel is disabled the back-press and
 * close paths finish the activity without animation.
 */
package app.panel;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import app.policy.DismissInterceptor;
import app.policy.PanelAnimations;
import sheet.PanelPolicy;
import sheet.SheetCallback;
import com.miui.mishare.connectivity.R;
import app.theme.DarkModeUtils;
import theme.ThemeUtils;
import app.util.IntentUtils;
import app.view.ViewHelper;
import app.widget.RoundedFrameLayout;
import graphics.blend.AlphaLevels;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;

import miuix.animation.Folme;
import miuix.animation.FolmeStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.property.ViewProperty;
import miuix.appcompat.app.AppCompatActivity;
import miuix.view.WindowHelper;

/**
 * Subclasses supply onFinished, which runs from onClose and from the disabled back-press path.
 */
public abstract class DragDismissPanel extends ImmersiveStrategy {
    protected AppCompatActivity activity;

    /**
     * Bound to the main looper; used only to delay the back-press dismiss by 110 ms.
     */
    private final Handler handler;
    /**
     * Resolved once from the theme and reused as the content background, except in disabled dark
     * mode where plain black is used.
     */
    private final Drawable windowBackground;

    private View contentView;
    private View handleView;
    private View dimView;
    /**
     * Receives the raw drag touches; it is visible only while both dragEnabled and enabled hold.
     */
    private View dragArea;

    private RoundedFrameLayout roundedPanel;
    private GestureDetector gestureDetector;

    /**
     * Set to roundedPanel by createContainer; until then resolveContentView falls back to
     * contentView, so drags and animations move whichever is set.
     */
    private View targetView;
    private ViewGroup.LayoutParams layoutParams;

    private SheetCallback callback;
    private DismissInterceptor interceptor;

    private float cornerRadius;
    /**
     * Resting dim alpha, chosen per theme in attachView; setDimFraction scales down from it and
     * the return-to-rest animation restores it.
     */
    private float dimAlpha = 1f;
    /**
     * Travel distance of a full slide-out, recomputed before each drag and each dismiss animation
     * because the views may have been resized since the last layout.
     */
    private float maxOffset;
    /**
     * Raw Y at ACTION_DOWN, used for the release threshold, while lastY and dragOffset track the
     * accumulated movement.
     */
    private float downY;
    private float lastY;
    private float dragOffset;

    /**
     * True from the start of animatePanel until onAnimationEnded; while set, new dismiss
     * animations and handle taps are ignored.
     */
    private boolean animating = false;
    private boolean dragEnabled = true;
    private boolean enabled = true;
    private boolean cornersEnabled = false;

    /**
     * Code of the last dismiss trigger as set by callers: 1 drag release, 2 handle tap, 3 back
     * press, 4 close.
     */
    private int state = 0;

    public DragDismissPanel(AppCompatActivity activity) {
        this.handler = new Handler(Looper.getMainLooper());
        this.activity = activity;
        windowBackground = ThemeUtils.resolveDrawable(activity, android.R.attr.windowBackground);
    }

    /**
     * When the panel is disabled or the callback turns off exit animation, the activity finishes
     * at once and PanelPolicy is told; otherwise the slide-out starts unless an animation is
     * running. onFinished runs in both cases, before any animation ends.
     */
    private void handleDismiss(int state) {
        setState(state);
        if (!isDismissible()) {
            activity.finishWithoutAnimation();
            PanelPolicy.afterFinish(activity);
        } else if (!animating) {
            showPanel(state);
        }
        onFinished();
    }

    /**
     * Runs the dismiss logic synchronously with shouldFinish true, so PanelPolicy.afterDismiss
     * also runs when the panel is not dismissible; always returns true so the back press counts as
     * handled.
     */
    private boolean finishAnimated() {
        new DismissRunnable(this, activity).prepareDismiss(true);
        return true;
    }


    /**
     * Clamping keeps the alpha between 0 and dimAlpha: with dimAlpha 0.3, a fraction of 0.5 gives
     * 0.15 and a fraction of 1.4 gives 0.
     */
    private void setDimFraction(float fraction) {
        float clampedFraction = Math.max(0, Math.min(fraction, 1));
        dimView.setAlpha(dimAlpha * (1 - clampedFraction));
    }

    /**
     * Reposts itself onto the UI thread when called from another thread. A dismiss request is
     * dropped while an animation runs, but a return-to-rest request retargets the running one. The
     * tag chosen here is what onAnimationEnded matches to decide between finishing the activity
     * and reporting show-complete.
     */
    private void animatePanel(final boolean needsDismiss, final int state) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            activity.runOnUiThread(() -> animateOnUiThread(needsDismiss, state));
            return;
        }
        if (animating && needsDismiss) {
            return;
        }
        animating = true;

        final float alpha;
        final String tag;
        int offset;
        if (needsDismiss) {
            alpha = 0;
            tag = "dismiss";
            offset = (int) maxOffset;
        } else {
            alpha = dimAlpha;
            offset = 0;
            tag = "init";
        }

        // Only the content animation carries the listener, so completion, cancel and the 60%
        // threshold all follow the content translation; the dim animation uses the default config.
        AnimConfig config = PanelAnimations.createConfig(needsDismiss ? 2 : 1, null);
        config.addListeners(new PanelTransitionListener(this, needsDismiss, offset, state));

        AnimState contentState = new AnimState(tag).add(ViewProperty.TRANSLATION_Y, offset);
        AnimState dimState = new AnimState(tag).add(ViewProperty.ALPHA, alpha);

        Folme.useAt(resolveContentView())
                .state()
                .to(contentState, config);

        Folme.useAt(dimView)
                .state()
                .to(dimState);
    }

    private void postShowAnim() {
        // Posted so the slide-in runs after layout, when the content and handle heights are known.
        contentView.post(() -> showIfReady());
    }

    private void slideInContent() {
        View content = resolveContentView();
        // Starts below the screen edge by the same distance as maxOffset, for example content 800
        // and handle 100 give 800 + (100 - 800) / 2 = 450, then animates to 0.
        int offset = content.getHeight() + (handleView.getHeight() - content.getHeight()) / 2;

        Folme.useAt(content)
                .state()
                .setTo(ViewProperty.TRANSLATION_Y, offset)
                .to(ViewProperty.TRANSLATION_Y, 0, PanelAnimations.createConfig(1, null));

        ViewHelper.animateShow(dimView);
    }

    private View resolveContentView() {
        return targetView == null
                ? contentView
                : targetView;
    }

    /**
     * Reports a user-driven dismiss to the callback, except under the immediate-dismiss policy or
     * while dragging is disabled.
     */
    private void notifyUserInteraction() {
        if (PanelPolicy.isImmediateDismiss())
            return;
        if (callback != null && dragEnabled) {
            callback.onUserDismiss(activity);
        }
    }

    private void handleDrag(MotionEvent event) {
        switch (event.getAction()) {
            // Resets the accumulation and recomputes maxOffset so the dim fraction uses the
            // current size.
            case MotionEvent.ACTION_DOWN:
                notifyDragStart();
                lastY = event.getRawY();
                downY = lastY;
                dragOffset = 0;
                computeMaxOffset();
                break;

            case MotionEvent.ACTION_MOVE:
                float currentY = event.getRawY();
                // Movement accumulates from relative deltas and is applied only while
                // non-negative, so the panel never rises above rest. Example: down at 500 and move
                // to 700 gives an offset of 200; with maxOffset 450 the dim fraction is about
                // 0.44.
                dragOffset += currentY - lastY;
                if (dragOffset >= 0f) {
                    setDragOffset(dragOffset);
                    float fraction = dragOffset / maxOffset;
                    setDimFraction(fraction);
                }

                lastY = currentY;
                break;

            case MotionEvent.ACTION_UP:
                // Dismiss once the panel was dragged down more than half of its height
                boolean shouldDismiss = event.getRawY() - downY > contentView.getHeight() * 0.5f;
                setState(1);
                // Despite its name, this flag ends up true (slide out) only when the drag passed
                // the threshold and either there is no callback or the callback does not
                // intercept; otherwise the panel springs back to 0.
                boolean needsPreventDimiss = false;
                if (shouldDismiss) {
                    notifyUserInteraction();
                    needsPreventDimiss = callback == null || !callback.interceptDismiss(1);
                }
                animatePanel(needsPreventDimiss, 1);
                break;
        }
    }

    private boolean canDrag() {
        // Gates the entry animation in showIfReady: when disabled, or when the callback turns off
        // enter animation, there is no slide-in and onShow is not fired.
        return enabled && allowsInteraction();
    }

    private boolean allowsInteraction() {
        return callback == null || callback.isEnterAnimationEnabled();
    }

    private boolean isDismissible() {
        boolean shouldDismiss = enabled && (callback == null || callback.isExitAnimationEnabled());
        return shouldDismiss;
    }

    private void animateOnUiThread(boolean needsDismiss, int state) {
        animatePanel(needsDismiss, state);
    }

    private void showIfReady() {
        if (canDrag()) {
            notifyShown();
            slideInContent();
        }
    }

    private boolean onHandleTouch(View v, MotionEvent event) {
        // Every event goes to the detector, of which only onSingleTapUp acts; returning true keeps
        // the whole gesture coming to this view.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void attachHandleTouch() {
        handleView.setOnTouchListener((v, event) -> onHandleTouch(v, event));
    }

    private boolean onDragTouch(View v, MotionEvent event) {
        if (dragEnabled) {
            handleDrag(event);
        }
        return true;
    }

    private void setPanelAlpha(float alpha) {
        roundedPanel.setAlpha(alpha);
    }

    private void computeMaxOffset() {
        View content = resolveContentView();
        // Same formula as the slide-in start offset, so a dismiss ends exactly where the entry
        // began.
        maxOffset = content.getHeight() + (handleView.getHeight() - content.getHeight()) / 2;
    }

    private void notifyShown() {
        if (callback != null) {
            callback.onShow(activity);
        }
    }

    private void setDragOffset(float offset) {
        View content = resolveContentView();
        content.setTranslationY(offset);
    }

    private void notifyOpened() {
        // Posted to the dim view's queue so onShowComplete runs after current frame work; it runs
        // inline when there is no dim view.
        Runnable notifyRunnable = new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onShowComplete();
                }
            }
        };

        if (dimView != null) {
            dimView.post(notifyRunnable);
        } else {
            notifyRunnable.run();
        }
    }

    private void notifyDragStart() {
        if (callback != null) {
            callback.onDragStart();
        }
    }

    private void notifyPrepare() {
        if (callback != null) {
            callback.onDismissStart();
        }
    }

    /**
     * Called on both completion and cancel, so a cancelled dismiss still finishes the activity.
     * The animating flag is cleared in every case, including tags that match neither name.
     */
    private void onAnimationEnded(Object toTag) {
        if (TextUtils.equals("dismiss", toTag.toString())) {
            if (dimView != null) {
                dimView.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.finishWithoutAnimation();
                    }
                });
            } else {
                activity.finishWithoutAnimation();
            }
        } else if (TextUtils.equals("init", toTag.toString())) {
            notifyOpened();
        }
        animating = false;
    }

    /**
     * Hides the rounded panel for 90 ms, then restores whatever alpha it had before; skipped
     * entirely while disabled.
     */
    private void fadeInPanel() {
        if (!enabled) return;
        final float originalAlpha = roundedPanel.getAlpha();
        roundedPanel.setAlpha(0f);
        roundedPanel.postDelayed(() -> setPanelAlpha(originalAlpha), 90L);
    }

    private void setTargetView(View view) {
        this.targetView = view;
    }

    /**
     * Sets the stroke width and colour; a width of 0 and colour 0 are used unless both enabled and
     * cornersEnabled hold.
     */
    private void applyCornerRadius(RoundedFrameLayout panel) {
        float radius = enabled && cornersEnabled ? activity.getResources().getDimensionPixelSize(R.dimen.panelStrokeWidth)
                : 0f;
        int color = enabled && cornersEnabled ? ThemeUtils.resolveColor(activity, R.attr.panelStrokeColor, 0) : 0;

        panel.setStroke(radius, color);
    }

    private void showIfNotAnimating(boolean isDimClick, int state) {
        // Acts only for dim-click requests with no animation running, so repeated back presses
        // cannot start a second slide-out.
        if (isDimClick && !animating) {
            computeMaxOffset();
            notifyPrepare();
            animatePanel(true, state);
        }
    }

    private void showPanel(int state) {
        computeMaxOffset();
        notifyPrepare();
        animatePanel(true, state);
    }

    private void dismissPanel(boolean isDimClick, int state) {
        setState(state);
        // The panel slides out only when isDimClick is true, the interceptor does not claim the
        // state, and the callback does not intercept; with isDimClick false it always returns to
        // rest. The interceptor is consulted only for dim clicks, and the callback is skipped once
        // the interceptor claims.
        boolean shouldPrevent = isDimClick && interceptor != null && interceptor.interceptDismiss(state);
        boolean needsPreventDimiss = !isDimClick || shouldPrevent || (callback != null && callback.interceptDismiss(state));
        animatePanel(!needsPreventDimiss, state);
    }

    private void setState(int state) {
        this.state = state;
    }

    public abstract void onFinished();

    /**
     * Called when a dismiss animation passes 60% of its travel; posted to the dim view's queue
     * like notifyOpened.
     */
    public void onDragThreshold() {
        Runnable thresholdRunnable = new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onDismissThreshold();
                }
            }
        };

        if (dimView != null) {
            dimView.post(thresholdRunnable);
        } else {
            thresholdRunnable.run();
        }
    }

    protected boolean isPanelEnabled() {
        return enabled;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Three paths: under the immediate-dismiss policy the dismiss runs at once with
        // shouldFinish true; when enabled the user interaction is reported and the dismiss is
        // delayed 110 ms; when disabled the activity finishes at once. Every path consumes the
        // back press.
        boolean shouldFinish = PanelPolicy.isImmediateDismiss();
        if (shouldFinish) {
            return finishAnimated();
        }
        if (enabled) {
            notifyUserInteraction();
            handler.postDelayed(new DismissRunnable(this, activity), 110);
        } else {
            activity.finishWithoutAnimation();
            onFinished();
        }
        return true;
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    @Override
    public void hideContent() {
        contentView.setVisibility(View.GONE);
    }

    @Override
    public void hideDim() {
        dimView.setVisibility(View.GONE);
    }

    @Override
    public void attachView(View panelRoot, boolean panelEnabled) {
        dragArea = panelRoot.findViewById(R.id.dragArea);
        dimView = panelRoot.findViewById(R.id.dim);
        dimView.setVisibility(panelEnabled ? View.VISIBLE : View.GONE);
        // Light themes take the low dim level and others the high one; the result becomes the
        // resting alpha for every later dim animation.
        dimAlpha = ThemeUtils.resolveBoolean(panelRoot.getContext(), android.R.attr.isLightTheme, true) ?
                AlphaLevels.alphaLow :
                AlphaLevels.alphaHigh;
        dimView.setAlpha(dimAlpha);
        contentView = panelRoot.findViewById(R.id.content);
        handleView = panelRoot.findViewById(R.id.handle);
        enabled = panelEnabled;

        gestureDetector = new GestureDetector(panelRoot.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // Taps are ignored while dragging is disabled, an animation runs or the
                        // activity is finishing, so a second tap cannot start another dismiss.
                        if (!dragEnabled || animating || activity.isFinishing())
                            return true;

                        notifyUserInteraction();
                        computeMaxOffset();
                        notifyPrepare();
                        // Passes isDimClick true so the interceptor and the callback can still
                        // veto the slide-out.
                        dismissPanel(true, 2);
                        return true;
                    }
                });
        // The handle listener is attached after 500 ms, so taps during the entry animation never
        // reach the detector.
        handleView.postDelayed(() -> attachHandleTouch(), 500);
        dragArea.setOnTouchListener((v, event) -> onDragTouch(v, event));
        postShowAnim();

        activity.getWindow().setBackgroundDrawableResource(R.drawable.panel_window_background);

        View content = contentView;
        // Disabled panels in dark mode get a black content background; otherwise the themed window
        // background is used.
        final Drawable background = !enabled && DarkModeUtils.isDarkMode(activity)
                ? new ColorDrawable(Color.BLACK) : windowBackground;
        content.setBackground(background);

        if (dragEnabled && enabled) {
            dragArea.setVisibility(View.VISIBLE);
        } else {
            dragArea.setVisibility(View.GONE);
        }
    }

    @Override
    public void pauseAnim() {
        if (enabled) {
            PanelAnimations.pause(contentView);
        }
    }

    @Override
    public void onClose() {
        if (enabled && !PanelPolicy.isImmediateDismiss()) {
            notifyUserInteraction();
        }
        handleDismiss(4);
    }

    @Override
    public ViewGroup createContainer(View container, boolean isShowing) {
        // Moves the drag area from the inflated layout into the caller's container, then replaces
        // the inflated content view with a RoundedFrameLayout holding the container. Both size
        // branches overwrite the copied width and height, so only the centre gravity survives from
        // the layout's params.
        ViewGroup setupContainer = (ViewGroup) View.inflate(activity, R.layout.panel_container, null);

        View panelContent = setupContainer.findViewById(R.id.content);

        View dragView = setupContainer.findViewById(R.id.dragArea);
        if (dragView != null && dragView.getParent() instanceof ViewGroup) {
            ((ViewGroup) dragView.getParent()).removeView(dragView);
        }
        if (container instanceof ViewGroup) {
            ((ViewGroup) container).addView(dragView);
        }

        ViewGroup.LayoutParams sourceParams = panelContent.getLayoutParams();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                sourceParams.width,
                sourceParams.height,
                Gravity.CENTER);
        layoutParams = params;

        if (!isShowing) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        setupContainer.removeView(panelContent);

        // The container is first detached from any current parent, because ViewGroup.addView
        // rejects a child that already has one.
        ViewParent parentView = container.getParent();
        if (parentView instanceof ViewGroup) {
            ((ViewGroup) parentView).removeView(container);
        }
        cornerRadius = activity.getResources().getDimensionPixelSize(R.dimen.panelCornerRadius);
        roundedPanel = new RoundedFrameLayout(activity);
        roundedPanel.setLayoutParams(layoutParams);
        roundedPanel.addView(container);
        // Full-screen use (not showing) gets square corners, and the floating use gets the
        // dimension radius.
        roundedPanel.setRadius(isShowing ? cornerRadius : 0);

        applyCornerRadius(roundedPanel);
        fadeInPanel();
        setupContainer.addView(roundedPanel);

        // From here on drags and animations move the rounded wrapper, carrying the container and
        // the drag area with it.
        setTargetView(roundedPanel);

        return setupContainer;
    }

    @Override
    public void setTouchEnabled(boolean enabled) {
        // The drag area shows only when both this flag and the panel's enabled flag are true; tap
        // dismissal and user-interaction reports also check this flag.
        dragEnabled = enabled;
        dragArea.setVisibility(dragEnabled && this.enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateEnabled(boolean enabled) {
        // Reapplies everything that depends on enabled: dim visibility (when the callback allows
        // dim), corner radius and stroke, content background and drag-area visibility.
        this.enabled = enabled;
        if (!IntentUtils.skipsWindowUpdate(activity.getIntent())) {
            WindowHelper.setLayoutBehindSystemBars(activity, true);
        }
        if (dimView != null && callback.isDimEnabled()) {
            dimView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        if (roundedPanel != null) {
            cornerRadius = activity.getResources().getDimensionPixelSize(R.dimen.panelCornerRadius);
            roundedPanel.setRadius(enabled ? cornerRadius : 0);
            applyCornerRadius(roundedPanel);
        }
        if (contentView != null) {
            final Drawable background = !enabled && DarkModeUtils.isDarkMode(activity)
                    ? new ColorDrawable(Color.BLACK)
                    : windowBackground;
            contentView.setBackground(background);
        }
        if (dragArea != null) {
            dragArea.setVisibility(dragEnabled && this.enabled ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setCallback(SheetCallback callback) {
        this.callback = callback;
    }

    @Override
    public void showContent() {
        contentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void resumeAnim() {
        if (enabled) {
            PanelAnimations.resume(contentView);
        }
    }

    @Override
    public void startAnim() {
        if (enabled) {
            PanelAnimations.start(contentView);
        }
    }

    /**
     * Holds the panel weakly so a pending animation does not keep it alive; the dismiss flag and
     * travel distance are fixed when the listener is created.
     */
    private static class PanelTransitionListener extends TransitionListener {

        private boolean dismissing;

        private int distance;

        private WeakReference panelRef;

        private boolean doneNotified;

        private int source;

        private PanelTransitionListener(DragDismissPanel panel, boolean needsDismiss, int distance, int source) {
            this.panelRef = new WeakReference<>(panel);
            this.source = source;
            this.dismissing = needsDismiss;
            this.distance = distance;
        }

        @Override
        public void onCancel(Object toTag) {
            super.onCancel(toTag);
            DragDismissPanel panel = panelRef != null ? (DragDismissPanel) panelRef.get() : null;
            if (panel != null) {
                panel.onAnimationEnded(toTag);
            }
        }

        @Override
        public void onComplete(Object toTag) {
            super.onComplete(toTag);
            DragDismissPanel panel = panelRef != null ? (DragDismissPanel) panelRef.get() : null;
            if (panel != null) {
                panel.onAnimationEnded(toTag);
            }
        }

        @Override
        public void onUpdate(Object toTag, Collection<UpdateInfo> updateList) {
            // Fires onDragThreshold once per dismiss, when the translation passes 60% of the
            // distance; for a distance of 450 that is above 270.
            UpdateInfo updateInfo = UpdateInfo.findBy(updateList, ViewProperty.TRANSLATION_Y);
            if (!dismissing || updateInfo == null) {
                return;
            }
            DragDismissPanel panel = (DragDismissPanel) panelRef.get();
            // Notify once the dismiss animation has covered 60% of its distance
            if (!doneNotified && updateInfo.getFloatValue() > distance * 0.6f && panel != null) {
                doneNotified = true;
                panel.onDragThreshold();
            }
        }
    }

    /**
     * Holds the panel and activity weakly so the 110 ms delayed post does not keep them alive; run
     * uses shouldFinish false.
     */
    private static class DismissRunnable implements Runnable {
        private WeakReference panelRef;
        private WeakReference activityRef;

        public DismissRunnable(DragDismissPanel panel, AppCompatActivity activity) {
            panelRef = new WeakReference(panel);
            activityRef = new WeakReference(activity);
        }

        private void tryDismiss(AppCompatActivity activity, DragDismissPanel panel, boolean isDimClick, int nextState, boolean shouldFinish) {
            // A panel that is not dismissible finishes the activity directly; otherwise the
            // animated slide-out is requested.
            if (!panel.isDismissible()) {
                if (activity != null) {
                    activity.finishWithoutAnimation();
                    finishDismiss(activity, panel, shouldFinish);
                }
            } else {
                panel.showIfNotAnimating(isDimClick, nextState);
            }
        }

        private void prepareDismiss(boolean shouldFinish) {
            DragDismissPanel panel = (DragDismissPanel) panelRef.get();
            // State 3 is recorded, and the request always counts as a dim click, so
            // showIfNotAnimating slides the panel out unless an animation is already running.
            int nextState = 3;
            if (panel != null) {
                panel.setState(nextState);
            }
            AppCompatActivity activity = (AppCompatActivity) activityRef.get();
            if (panel != null) {
                tryDismiss(activity, panel, true, nextState, shouldFinish);
            }
        }

        private void finishDismiss(AppCompatActivity activity, DragDismissPanel panel, boolean shouldFinish) {
            // Only the finishAnimated path passes true, so PanelPolicy.afterDismiss runs just for
            // immediate-dismiss back presses.
            if (shouldFinish) {
                PanelPolicy.afterDismiss(activity, panel.enabled);
            }
        }


        @Override
        public void run() {
            prepareDismiss(false);
        }
    }
}
