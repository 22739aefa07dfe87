/*
 * A drawable that fills a rounded rectangle, shrunk by insets, with one color whose alpha follows
 * the view's pressed, hovered, focused, activated and checked states. State changes go to an
 * AlphaBlendingStateEffect set up with the per-state alphas. The effect reports back through
 * onAlphaChanged, which sets the paint alpha and redraws. Values come from XML in inflate or from
 * a copied CardStateState; each path ends in applyStyle for the paint and effect, and in
 * saveToConstantState for the state copy and corner radii. Alpha changes are animated only when
 * AnimSupport.isSupported returns false.
 */
package com.miui.support.drawable;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.view.ViewCompat;

import java.io.IOException;

import miuix.animation.styles.AlphaBlendingStateEffect;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.miui.mishare.connectivity.R;

public class CardStateDrawable extends Drawable implements AlphaBlendingStateEffect.AlphaObserver {
    /**
     * Computed once at class load and shared by all instances.
     */
    private static final boolean animEnabled = (!AnimSupport.isSupported());
    protected int color;
    private CardStateState constantState;
    /**
     * -1 matches no corner type, so updateCornerRadii rounds all four corners until another type
     * is set.
     */
    protected int cornerType = -1;
    /**
     * Eight values, an x and a y radius per corner, in Path.addRoundRect order: top-left,
     * top-right, bottom-right, bottom-left.
     */
    protected float[] cornerRadii = new float[8];
    protected float focusedAlpha;
    protected float hoveredAlpha;
    protected float hoveredCheckedAlpha;
    private int insetBottom;
    private int insetLeft;
    private int insetRight;
    private int insetTop;
    /**
     * -1 tells the framework that the drawable has no intrinsic size.
     */
    private int intrinsicHeight = -1;
    private int intrinsicWidth = -1;
    protected float normalAlpha;
    protected float pressedAlpha;
    protected int radius;
    protected float activatedAlpha;
    protected float checkedAlpha;

    /**
     * The drawing area: the last bounds minus the insets, set in onBoundsChange.
     */
    protected final RectF bounds = new RectF();

    private final Paint fillPaint = new Paint();

    /**
     * Rebuilt on each draw; CardDrawable reuses it for its own fill and its outline.
     */
    protected final Path path = new Path();

    private AlphaBlendingStateEffect alphaEffect = new AlphaBlendingStateEffect(this);

    /**
     * refresh runs saveToConstantState and then applyStyle, so a fresh drawable still has its
     * state copy and corner radii set.
     */
    public CardStateDrawable() {
        this.alphaEffect.setEnableAnim(animEnabled);
        this.constantState = new CardStateState();
        refresh();
    }

    /**
     * Copies every shared field except the corner type, which stays -1, so the copy rounds all
     * corners until setRadiusAndCorner is called. A fresh state object is made rather than keeping
     * the passed one.
     */
    CardStateDrawable(CardStateState state, Resources res) {
        this.alphaEffect.setEnableAnim(animEnabled);
        this.color = state.color;
        this.radius = state.radius;
        this.normalAlpha = state.normalAlpha;
        this.pressedAlpha = state.pressedAlpha;
        this.hoveredAlpha = state.hoveredAlpha;
        this.focusedAlpha = state.focusedAlpha;
        this.activatedAlpha = state.activatedAlpha;
        this.checkedAlpha = state.checkedAlpha;
        this.hoveredCheckedAlpha = state.hoveredCheckedAlpha;
        this.intrinsicWidth = state.intrinsicWidth;
        this.intrinsicHeight = state.intrinsicHeight;
        this.constantState = new CardStateState();
        saveToConstantState();
        applyStyle();
    }

    /**
     * Copies the color into the paint and the per-state alphas into the effect; initStates runs
     * after the copy, so the effect is built from the new values.
     */
    private void applyStyle() {
        this.fillPaint.setColor(this.color);
        AlphaBlendingStateEffect effect = this.alphaEffect;
        effect.normalAlpha = this.normalAlpha;
        effect.pressedAlpha = this.pressedAlpha;
        effect.hoveredAlpha = this.hoveredAlpha;
        effect.focusedAlpha = this.focusedAlpha;
        effect.checkedAlpha = this.checkedAlpha;
        effect.activatedAlpha = this.activatedAlpha;
        effect.hoveredCheckedAlpha = this.hoveredCheckedAlpha;
        effect.initStates();
    }

    /**
     * Also recomputes cornerRadii from radius and cornerType, so any call here replaces radii set
     * by setCornerRadius with ones matching the corner type.
     */
    private void saveToConstantState() {
        this.constantState.color = this.color;
        this.constantState.radius = this.radius;
        this.constantState.normalAlpha = this.normalAlpha;
        this.constantState.pressedAlpha = this.pressedAlpha;
        this.constantState.hoveredAlpha = this.hoveredAlpha;
        this.constantState.focusedAlpha = this.focusedAlpha;
        this.constantState.activatedAlpha = this.activatedAlpha;
        this.constantState.checkedAlpha = this.checkedAlpha;
        this.constantState.hoveredCheckedAlpha = this.hoveredCheckedAlpha;
        this.constantState.intrinsicWidth = this.intrinsicWidth;
        this.constantState.intrinsicHeight = this.intrinsicHeight;
        updateCornerRadii(this.radius, this.cornerType);
    }

    protected void refresh() {
        saveToConstantState();
        applyStyle();
    }

    public void setInsets(int left, int top, int right, int bottom) {
        this.insetLeft = left;
        this.insetTop = top;
        this.insetRight = right;
        this.insetBottom = bottom;
    }

    // Corner type 3: no rounded corners, 2: top corners only, 4: bottom corners only, otherwise all corners.
    protected void updateCornerRadii(int cornerRadius, int type) {
        // For a radius of 24, type 2 gives {24,24,24,24,0,0,0,0}, type 4 gives
        // {0,0,0,0,24,24,24,24}, and type 0 or -1 gives all 24.
        if (type == 3) {
            this.cornerRadii = new float[8];
        } else if (type == 2) {
            float[] radii = new float[8];
            float px = (float)cornerRadius;
            radii[0] = px;
            radii[1] = px;
            radii[2] = px;
            radii[3] = px;
            radii[4] = 0.0f;
            radii[5] = 0.0f;
            radii[6] = 0.0f;
            radii[7] = 0.0f;
            this.cornerRadii = radii;
        } else if (type == 4) {
            float[] radii = new float[8];
            radii[0] = 0.0f;
            radii[1] = 0.0f;
            radii[2] = 0.0f;
            radii[3] = 0.0f;
            float px = (float)cornerRadius;
            radii[4] = px;
            radii[5] = px;
            radii[6] = px;
            radii[7] = px;
            this.cornerRadii = radii;
        } else {
            float[] radii = new float[8];
            float px = (float)cornerRadius;
            radii[0] = px;
            radii[1] = px;
            radii[2] = px;
            radii[3] = px;
            radii[4] = px;
            radii[5] = px;
            radii[6] = px;
            radii[7] = px;
            this.cornerRadii = radii;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The effect draws first, then the fill path with the paint alpha it last reported.
        this.alphaEffect.draw(canvas);
        if (isVisible()) {
            this.path.reset();
            this.path.addRoundRect(this.bounds, this.cornerRadii, Path.Direction.CW);
            canvas.drawPath(this.path, this.fillPaint);
        }
    }

    public void setAlpha(int alpha) {
    }

    public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * Skips the work when the radius is unchanged; otherwise it rounds all eight values alike,
     * whatever cornerType says, and asks for a redraw.
     */
    public void setCornerRadius(int cornerRadius) {
        if (this.radius != cornerRadius) {
            this.radius = cornerRadius;
            this.constantState.radius = cornerRadius;
            this.cornerRadii = new float[]{(float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius};
            invalidateSelf();
        }
    }

    /**
     * Unlike setCornerRadius, this always applies and follows the corner type; the state copy
     * keeps no corner type, since CardStateState has no such field.
     */
    public void setRadiusAndCorner(int cornerRadius, int type) {
        this.radius = cornerRadius;
        this.constantState.radius = cornerRadius;
        this.cornerType = type;
        updateCornerRadii(cornerRadius, type);
        invalidateSelf();
    }

    public Drawable.ConstantState getConstantState() {
        return this.constantState;
    }

    public int getIntrinsicHeight() {
        return this.intrinsicHeight;
    }

    public int getIntrinsicWidth() {
        return this.intrinsicWidth;
    }

    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        super.inflate(r, parser, attrs, theme);
        TypedArray a = null;
        // With a theme, themed attribute references resolve; without one, only the plain resources
        // are used.
        if (theme != null) {
            a = theme.obtainStyledAttributes(attrs, R.styleable.CardStateDrawable, 0, 0);
        } else {
            a = r.obtainAttributes(attrs, R.styleable.CardStateDrawable);
        }
        this.color = a.getColor(R.styleable.CardStateDrawable_cardStateDrawableColor, ViewCompat.MEASURED_STATE_MASK);
        this.radius = a.getDimensionPixelSize(R.styleable.CardStateDrawable_cardStateDrawableRadius, 0);
        this.normalAlpha = a.getFloat(R.styleable.CardStateDrawable_cardStateDrawableNormalAlpha, 0.0f);
        this.pressedAlpha = a.getFloat(R.styleable.CardStateDrawable_cardStateDrawablePressedAlpha, 0.0f);
        this.hoveredAlpha = a.getFloat(R.styleable.CardStateDrawable_cardStateDrawableHoveredAlpha, 0.0f);
        // Read after hoveredAlpha because an unset focused alpha falls back to the hovered value.
        this.focusedAlpha = a.getFloat(R.styleable.CardStateDrawable_cardStateDrawableFocusedAlpha, this.hoveredAlpha);
        this.activatedAlpha = a.getFloat(R.styleable.CardStateDrawable_cardStateDrawableActivatedAlpha, 0.0f);
        this.checkedAlpha = a.getFloat(R.styleable.CardStateDrawable_cardStateDrawableCheckedAlpha, 0.0f);
        // Hovered-checked alpha defaults to 0.
        this.hoveredCheckedAlpha = a.getFloat(R.styleable.CardStateDrawable_cardStateDrawableHoveredCheckedAlpha, 0.0f);
        this.intrinsicWidth = a.getDimensionPixelSize(R.styleable.CardStateDrawable_cardStateDrawableWidth, -1);
        this.intrinsicHeight = a.getDimensionPixelSize(R.styleable.CardStateDrawable_cardStateDrawableHeight, -1);
        a.recycle();
        // applyStyle runs before saveToConstantState, so the paint and effect take the new values
        // first, and the corner radii are then rebuilt from the new radius.
        applyStyle();
        saveToConstantState();
    }

    /**
     * Returning true makes the framework pass view state changes to onStateChange.
     */
    public boolean isStateful() {
        return true;
    }

    public void jumpToCurrentState() {
        // Hands the framework's request to skip state transitions to the effect.
        this.alphaEffect.jumpToCurrentState();
    }

    public Drawable mutate() {
        return this;
    }

    /**
     * Clamps to 0..1 and scales to 0..255 with truncation: 0.5 gives 127, 1.3 gives 255 and -0.2
     * gives 0.
     */
    public void onAlphaChanged(float alpha) {
        float newAlpha = Math.min(Math.max(alpha, 0.0f), 1.0f);
        this.fillPaint.setAlpha((int) (255.0f * newAlpha));
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect newBounds) {
        this.bounds.set(newBounds);
        RectF rectF = this.bounds;
        rectF.left += (float)this.insetLeft;
        rectF.top += (float)this.insetTop;
        rectF.right -= (float)this.insetRight;
        rectF.bottom -= (float)this.insetBottom;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Returns the effect's answer, so the framework redraws only when the effect reports a
        // change.
        return this.alphaEffect.onStateChange(state);
    }

    /**
     * Shared state for cloning; it holds no corner type or insets, so drawables built from it
     * round all corners and start with no insets.
     */
    static class CardStateState extends Drawable.ConstantState {
        int color;
        float normalAlpha;
        float pressedAlpha;
        float hoveredAlpha;
        float focusedAlpha;
        float activatedAlpha;
        float checkedAlpha;
        float hoveredCheckedAlpha;
        int intrinsicWidth;
        int intrinsicHeight;
        int radius;

        CardStateState(CardStateState source) {
            this.color = source.color;
            this.radius = source.radius;
            this.normalAlpha = source.normalAlpha;
            this.pressedAlpha = source.pressedAlpha;
            this.hoveredAlpha = source.hoveredAlpha;
            this.focusedAlpha = source.focusedAlpha;
            this.activatedAlpha = source.activatedAlpha;
            this.checkedAlpha = source.checkedAlpha;
            this.hoveredCheckedAlpha = source.hoveredCheckedAlpha;
            this.intrinsicWidth = source.intrinsicWidth;
            this.intrinsicHeight = source.intrinsicHeight;
        }

        public Drawable newDrawable() {
            // Each new drawable gets a separate copy of the state.
            return new CardStateDrawable(new CardStateState(this), null);
        }

        public Drawable newDrawable(Resources res) {
            return new CardStateDrawable(new CardStateState(this), res);
        }

        CardStateState() {
        }

        public int getChangingConfigurations() {
            return 0;
        }
    }
}
