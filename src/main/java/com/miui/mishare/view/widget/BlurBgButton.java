/*
 * A framed icon button whose icon comes from the layout attributes and whose look comes from a
 * material helper applied on attach. A disabled state is shown by dimming the icon to 0.3 alpha.
 * setEnabledAnimated fades that alpha over 200 ms and flips the enabled flag only once the fade
 * ends. When the attributes carry no drawable, no icon view exists and the icon methods do
 * nothing.
 */
package com.miui.mishare.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.miui.mishare.connectivity.R;

import app.shadow.MaterialHelper;
import app.shadow.ButtonMaterialHelper;

import miuix.animation.Folme;
import miuix.animation.FolmeEase;
import miuix.animation.base.AnimConfig;
import miuix.animation.listener.TransitionListener;
import miuix.animation.property.ViewProperty;

public class BlurBgButton extends FrameLayout {
    private final MaterialHelper effect = new ButtonMaterialHelper();
    private ImageView iconView;

    public BlurBgButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurBgButton(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BlurBgButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(attrs, defStyleAttr);
    }

    /**
     * Because setEnabled runs in onComplete, the button keeps its old enabled state during the
     * fade; setEnabled then sets the same alpha directly.
     */
    private void animateAlpha(final boolean enable, View view) {
        AnimConfig animConfig = new AnimConfig().setEase(FolmeEase.linear(200L)).addListeners(new TransitionListener() {
            @Override
            public void onComplete(Object toTag) {
                BlurBgButton.this.setEnabled(enable);
            }
        });
        if (enable) {
            Folme.use(view).state().to(ViewProperty.ALPHA, 1.0f, animConfig);
        } else {
            Folme.use(view).state().to(ViewProperty.ALPHA, 0.3f, animConfig);
        }
    }

    private void initAttributes(AttributeSet attrs, int defStyleAttr) {
        // The icon view and the enabled attribute are used only when a drawable is given; without
        // one, iconView stays null.
        if (attrs != null) {
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.BlurBgButton, defStyleAttr, 0);
            Drawable src = attributes.getDrawable(1);
            if (src != null) {
                ImageView imageView = new AppCompatImageView(getContext());
                this.iconView = imageView;
                // -1 for both sizes is MATCH_PARENT, so the icon fills the frame; the CENTER scale
                // type draws it at its own size in the middle.
                addView(imageView, -1, -1);
                this.iconView.setScaleType(ImageView.ScaleType.CENTER);
                this.iconView.setImageDrawable(src);
                setEnabled(attributes.getBoolean(0, true));
            }
            attributes.recycle();
        }
    }

    public void setEnabledAnimated(boolean isEnable) {
        ImageView imageView = this.iconView;
        if (imageView != null) {
            animateAlpha(isEnable, imageView);
        }
    }

    public void resetEffect() {
        this.effect.clearBorder();
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Reported as a Button so accessibility services announce it as one.
        return Button.class.getName();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The helper is applied on each attach, not in the constructor.
        this.effect.apply(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        ImageView imageView = this.iconView;
        if (imageView != null) {
            imageView.setAlpha(enabled ? 1.0f : 0.3f);
        }
    }

    public void setImageDrawable(Drawable drawable) {
        ImageView imageView = this.iconView;
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
        }
    }
}
