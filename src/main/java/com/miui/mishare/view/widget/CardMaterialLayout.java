/*
 * A frame layout whose background styling is set up by a card material helper, with an optional
 * corner radius from attributes. When the background is a ShadowDrawable, drawing is clipped by
 * it. The helper is applied at the end of construction, after any radius is set, and is applied
 * even when no attributes are given.
 */
package com.miui.mishare.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.miui.mishare.connectivity.R;

import app.shadow.ShadowDrawable;
import app.shadow.CardMaterialHelper;

public class CardMaterialLayout extends FrameLayout {
    private final CardMaterialHelper blurHelper = new CardMaterialHelper();

    public CardMaterialLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardMaterialLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CardMaterialLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Without this, FrameLayout would skip onDraw and the clip would never run.
        setWillNotDraw(false);
        if (attrs != null) {
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.CardMaterialLayout, defStyleAttr, 0);
            float radius = (float) attributes.getDimensionPixelSize(1, -1);
            // The -1 default marks a missing attribute, so any negative value keeps the helper's
            // own radius.
            if (radius >= 0.0f) {
                this.blurHelper.setCornerRadius((int) radius);
            }
            attributes.recycle();
        }
        this.blurHelper.apply(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable bg = getBackground();
        if (bg instanceof ShadowDrawable) {
            ((ShadowDrawable) bg).clipCanvas(canvas);
        }
    }

    public void setBlurEnable(boolean enable) {
        this.blurHelper.setBlurEnabled(enable);
    }

    public void setRadius(float radius) {
        this.blurHelper.setCornerRadius(radius);
    }
}
