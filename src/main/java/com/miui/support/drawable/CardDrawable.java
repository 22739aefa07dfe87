/*
 * A card drawable that first fills its rounded path with its own color and then lets the base
 * class draw its state-driven alpha layer over the same path. It adds a fill color, padding
 * insets, a corner type and an outline choice, all read from XML in inflate. These are kept in a
 * CardDrawableState that also copies the base fields, so getConstantState clones a CardDrawable
 * rather than a plain base drawable. Its insets are reported only as padding; the drawn path still
 * uses the base class's bounds.
 */
package com.miui.support.drawable;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.core.view.ViewCompat;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.miui.mishare.connectivity.R;

public class CardDrawable extends CardStateDrawable {
    /**
     * Separate from the base class's private state; saveToState keeps it in step with both this
     * class's fields and the base fields.
     */
    private CardDrawableState constantState2;
    private int cornerRadius;
    private final Paint fillPaint2 = new Paint();
    private int fillColor;
    private int insetBottom2;
    private int insetRight2;
    private int insetTop2;
    private int insetLeft2;


    private final Rect paddingRect = new Rect();
    private boolean useOutline = true;

    public CardDrawable() {
        this.constantState2 = new CardDrawableState();
    }

    /**
     * The base constructor copies the shared fields; restoreFromState then sets this class's
     * fields and corner radii, and saveToState writes everything back into the fresh state copy.
     */
    public CardDrawable(CardDrawableState constantState, Resources res) {
        super(constantState, res);
        this.constantState2 = new CardDrawableState(constantState);
        restoreFromState(constantState);
        saveToState();
    }

    private void saveToState() {
        this.constantState2.fillColor = this.fillColor;
        this.constantState2.cornerRadius = this.cornerRadius;
        this.constantState2.insetLeft = this.insetLeft2;
        this.constantState2.insetTop = this.insetTop2;
        this.constantState2.insetRight = this.insetRight2;
        this.constantState2.insetBottom = this.insetBottom2;
        this.constantState2.cornerType = this.cornerType;
        this.constantState2.useOutline = this.useOutline;
        saveBaseState();
    }

    private void restoreFromState(CardDrawableState constantState) {
        this.fillPaint2.setStyle(Paint.Style.FILL);
        this.fillColor = constantState.fillColor;
        int left = constantState.insetLeft;
        this.insetLeft2 = left;
        int right = constantState.insetRight;
        this.insetRight2 = right;
        int top = constantState.insetTop;
        this.insetTop2 = top;
        int bottom = constantState.insetBottom;
        this.insetBottom2 = bottom;
        this.cornerRadius = constantState.cornerRadius;
        this.cornerType = constantState.cornerType;
        this.useOutline = constantState.useOutline;
        this.paddingRect.set(left, top, right, bottom);
        this.fillPaint2.setColor(this.fillColor);
        // Also updates the base radius, corner type and cornerRadii, so the path used by draw
        // follows the restored corner type.
        setRadiusAndCorner(this.cornerRadius, this.cornerType);
    }

    private void saveBaseState() {
        this.constantState2.color = this.color;
        this.constantState2.radius = this.radius;
        this.constantState2.normalAlpha = this.normalAlpha;
        this.constantState2.pressedAlpha = this.pressedAlpha;
        this.constantState2.hoveredAlpha = this.hoveredAlpha;
        this.constantState2.focusedAlpha = this.focusedAlpha;
        this.constantState2.activatedAlpha = this.activatedAlpha;
        this.constantState2.checkedAlpha = this.checkedAlpha;
        this.constantState2.hoveredCheckedAlpha = this.hoveredCheckedAlpha;
    }

    /**
     * super.draw rebuilds the same path and paints the base color over this fill, using the paint
     * alpha last set by the state effect.
     */
    public void draw(Canvas canvas) {
        if (isVisible()) {
            this.path.reset();
            this.path.addRoundRect(this.bounds, this.cornerRadii, Path.Direction.CW);
            canvas.drawPath(this.path, this.fillPaint2);
        }
        super.draw(canvas);
    }

    public Drawable.ConstantState getConstantState() {
        return this.constantState2;
    }

    public int getOpacity() {
        return 0;
    }

    /**
     * With useOutline false, the default Drawable outline is used. From Android R, the outline
     * takes the path as left by the last draw; earlier versions use a round rect over the full
     * bounds with one radius, whatever the corner type.
     */
    public void getOutline(Outline outline) {
        if (!this.useOutline) {
            super.getOutline(outline);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            outline.setPath(this.path);
        } else {
            outline.setRoundRect(getBounds(), (float)cornerRadius);
        }
    }

    /**
     * Always returns true, so a view using this background takes the insets as its padding.
     */
    public boolean getPadding(Rect outPadding) {
        outPadding.set(this.paddingRect);
        return true;
    }

    /**
     * super.inflate reads the base attributes first. This then reads the card attributes, where
     * the fill color defaults to ViewCompat.MEASURED_STATE_MASK (opaque black as a color), the
     * insets and radius default to 0, the corner type to 0 and the outline use to true.
     */
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        super.inflate(r, parser, attrs, theme);
        TypedArray a = null;
        if (theme != null) {
            a = theme.obtainStyledAttributes(attrs, R.styleable.CardDrawable, 0, 0);
        } else {
            a = r.obtainAttributes(attrs, R.styleable.CardDrawable);
        }
        this.fillPaint2.setStyle(Paint.Style.FILL);
        this.fillColor = a.getColor(R.styleable.CardDrawable_cardDrawableColor, ViewCompat.MEASURED_STATE_MASK);
        this.insetLeft2 = a.getDimensionPixelSize(R.styleable.CardDrawable_cardDrawableInsetLeft, 0);
        this.insetRight2 = a.getDimensionPixelSize(R.styleable.CardDrawable_cardDrawableInsetRight, 0);
        this.insetTop2 = a.getDimensionPixelSize(R.styleable.CardDrawable_cardDrawableInsetTop, 0);
        this.insetBottom2 = a.getDimensionPixelSize(R.styleable.CardDrawable_cardDrawableInsetBottom, 0);
        this.cornerRadius = a.getDimensionPixelSize(R.styleable.CardDrawable_cardDrawableRadius, 0);
        this.cornerType = a.getInteger(R.styleable.CardDrawable_cardDrawableCornerType, 0);
        this.useOutline = a.getBoolean(R.styleable.CardDrawable_cardDrawableUseOutline, true);
        this.paddingRect.set(this.insetLeft2, this.insetTop2, this.insetRight2, this.insetBottom2);
        this.fillPaint2.setColor(this.fillColor);
        // Runs before saveToState, so the base radius copied by saveBaseState is the one just
        // read.
        setRadiusAndCorner(this.cornerRadius, this.cornerType);
        saveToState();
        a.recycle();
    }

    /**
     * Holds both this class's fields and, through the parent state, the base fields, so
     * newDrawable can rebuild a full CardDrawable.
     */
    public static final class CardDrawableState extends CardStateDrawable.CardStateState {
        boolean useOutline = true;
        int fillColor;
        int insetLeft;
        int insetRight;
        int insetTop;
        int insetBottom;
        int cornerRadius;
        int cornerType;

        public CardDrawableState() {
        }

        /**
         * Builds a drawable from a copy of this state, like newDrawable(Resources).
         */
        public Drawable newDrawable() {
            return newDrawable(null);
        }

        CardDrawableState(CardDrawableState copy) {
            super(copy);
            this.fillColor = copy.fillColor;
            this.insetLeft = copy.insetLeft;
            this.insetRight = copy.insetRight;
            this.insetTop = copy.insetTop;
            this.insetBottom = copy.insetBottom;
            this.cornerRadius = copy.cornerRadius;
            this.cornerType = copy.cornerType;
            this.useOutline = copy.useOutline;
        }

        public Drawable newDrawable(Resources res) {
            // Each drawable gets its own copy of the state, so later changes to one drawable's
            // state do not reach the others.
            return new CardDrawable(new CardDrawableState(this), res);
        }

        public int getChangingConfigurations() {
            return 0;
        }
    }
}
