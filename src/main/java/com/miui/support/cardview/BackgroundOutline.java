/*
 * An outline provider that takes a view's outline from its background drawable. It applies a fixed
 * alpha read from a style resource, defaulting to 1.
 */
package com.miui.support.cardview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.miui.mishare.connectivity.R;

public class BackgroundOutline extends ViewOutlineProvider {
    private float mAlpha;

    private BackgroundOutline(float alpha) {
        this.mAlpha = alpha;
    }

    public BackgroundOutline(Context context, int resId) {
        TypedArray a = context.obtainStyledAttributes(resId, R.styleable.BackgroundOutline);
        this.mAlpha = a.getFloat(R.styleable.BackgroundOutline_backgroundOutlineAlpha, 1.0f);
        a.recycle();
    }

    @Override
    public void getOutline(View view, Outline outline) {
        // Zero width or height leaves the outline untouched; the alpha is set even when the view
        // is detached or has no background.
        if (view.getWidth() != 0 && view.getHeight() != 0) {
            if (view.isAttachedToWindow()) {
                Drawable bg = view.getBackground();
                if (bg != null) {
                    bg.getOutline(outline);
                }
            }
            outline.setAlpha(this.mAlpha);
        }
    }

    /**
     * Returns a new provider with the given alpha; this instance is unchanged.
     */
    public BackgroundOutline of(float alpha) {
        return new BackgroundOutline(alpha);
    }
}
