/*
 * A radio-style checkable preference that carries a string value and adapts to the theme's
 * preferenceLayoutMode. In non-simple layouts it draws a card background and foreground, which
 * applyItemInset() can pad sideways. onClick() primes three animation fields before the base click
 * runs. Each notifyChanged() counts pendingCount down and sets changed. A checked bind then passes
 * these to animateButton(), which either plays the check animation, settles it at once, or posts a
 * delayed stop that onDetached() cancels. When accessibility is on, the row is announced as a
 * radio button that can no longer be clicked once checked.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.preference.PreferenceViewHolder;

import com.miui.mishare.connectivity.R;
import base.ItemInsetHandler;
import base.LayoutModeProvider;

import miuix.view.HapticCompat;
import miuix.view.HapticConstants;

import app.mishare.util.MiuiOsVersion;


import theme.ThemeUtils;

public class SingleChoicePreference extends BaseCheckBoxPreference implements Checkable, LayoutModeProvider, ItemInsetHandler {
    private Context context;
    private ChoiceListener listener;
    private String value;
    private View itemView;
    private boolean pendingAnimation;
    /**
     * The button from the last checked bind. It is kept only so that onDetached() can remove a
     * posted stop from it.
     */
    private CompoundButton checkBox;
    private Runnable stopRunnable;
    /**
     * Set to 2 by onClick(), lowered by each notifyChanged(), and reset to 0 only when
     * animateButton() settles an idle drawable.
     */
    private int pendingCount;
    /**
     * True until the first onClick() or the first settle, whichever comes first. While it is true,
     * a settle is always instant.
     */
    private boolean noAnimation = true;
    /**
     * Resolved from the theme with a default of 1. The value -1 is treated as disabled mode.
     */
    private int layoutMode;
    private boolean simpleLayout;
    private boolean changed;

    public SingleChoicePreference(Context context) {
        this(context, null);
    }

    public SingleChoicePreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.singleChoicePreferenceStyle);
    }

    public SingleChoicePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SingleChoicePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ChoicePreference, defStyleAttr, defStyleRes);
        this.value = typedArray.getString(R.styleable.ChoicePreference_value);
        layoutMode = ThemeUtils.resolveInt(context, R.attr.preferenceLayoutMode, 1);
        // Uses the same rule as PreferenceCategoryLayout. Example: mode 1 is simple only when
        // getOsVersionCode() is greater than 1, and mode -1 is never simple here.
        simpleLayout = 2 == layoutMode || MiuiOsVersion.getOsVersionCode() > 1 && 1 == layoutMode;
        typedArray.recycle();
    }

    private boolean isDisabledMode() {
        return -1 == layoutMode;
    }

    /**
     * Unlike MultiChoicePreference, visibility is not checked here, so a hidden title or summary
     * still adds its text. They are also marked unimportant only when the node is built, not at
     * setup.
     */
    private void setupAccessibility(View title, View summary) {
        ViewCompat.setAccessibilityDelegate(itemView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                info.setCheckable(true);
                info.setChecked(isChecked());

                StringBuilder sb = new StringBuilder();
                if (title instanceof TextView) {
                    title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    sb.append(((TextView) title).getText());
                }
                if (summary instanceof TextView) {
                    summary.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    if (sb.length() > 0)
                        sb.append(" ");
                    sb.append(((TextView) summary).getText());
                }
                if (sb.length() > 0)
                    info.setContentDescription(sb.toString());
                info.setClassName(RadioButton.class.getName());

                // A checked radio item can't be selected again
                info.setClickable(!isChecked());
                // Removing ACTION_CLICK keeps services from offering a click that would change
                // nothing.
                if (isChecked()) {
                    info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
                }
            }
        });
    }

    /**
     * Acts only when the current state of a StateListDrawable button is an AnimatedVectorDrawable.
     * With animate true, any running animation is restarted from the start.
     */
    private void animateButton(CompoundButton checkBox, boolean animate) {
        Drawable buttonDrawable = checkBox.getButtonDrawable();
        if (buttonDrawable instanceof StateListDrawable) {
            Drawable current = buttonDrawable.getCurrent();
            if (current instanceof AnimatedVectorDrawable) {
                AnimatedVectorDrawable avd = (AnimatedVectorDrawable) buttonDrawable.getCurrent();
                if (animate) {
                    if (avd.isRunning()) {
                        avd.stop();
                        avd.reset();
                    }
                    avd.start();
                } else {
                    if (!avd.isRunning()) {
                        // The settle is instant while a change from onClick() is still counting
                        // down, when nothing changed since the last settle, or before any
                        // onClick(). The counters are reset only on this path.
                        if (pendingCount > 0 || !changed || noAnimation) {
                            avd.start();
                            avd.stop();
                        } else {
                            // Stop on a later pass of the message loop instead of right away
                            avd.start();
                            // The runnable is kept so that onDetached() can remove it if it is
                            // still queued.
                            stopRunnable = () -> avd.stop();
                            checkBox.post(stopRunnable);
                        }
                        // Example: a click sets pendingCount to 2, two notifyChanged() calls bring
                        // it to 0 and set changed, and the bind with pendingAnimation true plays
                        // the animation without touching the counters. A later idle settle then
                        // sees 0 and changed, posts the stop, and resets everything.
                        pendingCount = 0;
                        noAnimation = false;
                        changed = false;
                    }

                }
            }
        }
    }

    @Override
    public boolean usesSimpleLayout() {
        // Disabled mode reports a simple layout even though simpleLayout itself is false for it.
        return isDisabledMode() || simpleLayout;
    }

    @Override
    public void applyItemInset(PreferenceViewHolder holder, int inset) {
        if (!simpleLayout) {
            int foregroundInset = (int) context.getResources().getDimension(R.dimen.choiceItemInset);
            LayerDrawable backgroundDrawable = (LayerDrawable) itemView.getBackground();
            backgroundDrawable.setLayerInset(0, (foregroundInset + inset), 0, (foregroundInset + inset), 0);
            Drawable foregroundDrawable = itemView.getForeground();
            if (foregroundDrawable instanceof LayerDrawable) {
                LayerDrawable foregroundLayerDrawable = (LayerDrawable) foregroundDrawable;
                foregroundLayerDrawable.setLayerInset(0, (foregroundInset + inset), 0, (foregroundInset + inset), 0);
            }
        }
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        ChoiceListener choiceListener = this.listener;
        boolean ret = true;
        if ((choiceListener != null && !choiceListener.onChoiceRequested(this, newValue)) || !super.callChangeListener(newValue)) {
            ret = false;
        }
        // A refusal disarms the pending animation, so the haptic in onClick() is skipped as well.
        if (!ret) {
            if (pendingAnimation) {
                pendingAnimation = false;
            }
        }
        return ret;
    }

    @Override
    protected void notifyChanged() {
        super.notifyChanged();
        // onClick() sets the count to 2, so the second notifyChanged() after it brings the count to
        // 0. It never goes below 0. changed lets the next settle in animateButton use the delayed
        // stop.
        if (this.pendingCount > 0) --this.pendingCount;
        this.changed = true;
        ChoiceListener choiceListener = this.listener;
        if (choiceListener != null) {
            choiceListener.onChoiceChanged(this);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
    }

    public void setValue(String newValue) {
        this.value = newValue;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        itemView = holder.itemView;

        // Fresh drawables are created on every bind. defaultChoiceForeground (default true)
        // chooses between the two foreground resources.
        if (!isDisabledMode() && !simpleLayout) {
            final Context context = getContext();
            final boolean isDayMode = ThemeUtils.resolveBoolean(getContext(), R.attr.defaultChoiceForeground, true);
            final int foregroundId = isDayMode ? R.drawable.choice_item_foreground : R.drawable.choice_item_foreground_alt;

            Drawable background = ResourcesCompat.getDrawable(context.getResources(), R.drawable.choice_item_background, context.getTheme());
            Drawable foreground = ResourcesCompat.getDrawable(context.getResources(), foregroundId, context.getTheme());
            itemView.setBackground(background);
            itemView.setForeground(foreground);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
            // The top margin is forced to 0 and the bottom margin set to 12dp in pixels. Example:
            // at density 2.75 this is 33px. The item's layout params must be MarginLayoutParams.
            params.setMargins(params.leftMargin, 0, params.rightMargin, (int) (12 * context.getResources().getDisplayMetrics().density));
        }

        View titleView = holder.itemView.findViewById(android.R.id.title);
        if (titleView instanceof Checkable)
            ((Checkable) titleView).setChecked(isChecked());

        View summaryView = holder.itemView.findViewById(android.R.id.summary);
        if (summaryView instanceof Checkable)
            ((Checkable) summaryView).setChecked(isChecked());

        View checkBox = holder.itemView.findViewById(android.R.id.checkbox);
        if (checkBox instanceof CompoundButton) {
            CompoundButton cb = (CompoundButton) checkBox;
            if (this.isChecked()) {
                this.animateButton(cb, this.pendingAnimation);
                this.pendingAnimation = false;
                // The button is kept only on a checked bind, and onDetached() needs it to cancel
                // the posted stop.
                this.checkBox = cb;
            }
        }

        if (isAccessibilityEnabled()) {
            // The button is hidden so the row's delegate alone announces the radio state.
            if (checkBox != null)
                checkBox.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            this.setupAccessibility(titleView, summaryView);
        }
    }

    @Override
    protected void onClick() {
        // The counters are primed before super.onClick(). The haptic follows the same rule as in
        // MultiChoicePreference.
        pendingAnimation = true;
        // A count of 2 is the number of notifyChanged() calls that must pass before
        // animateButton() may use the delayed stop.
        pendingCount = 2;
        noAnimation = false;
        super.onClick();
        // No haptic fires if a refused change disarmed the animation during super.onClick(), or if
        // the item has never been bound.
        if (pendingAnimation && this.itemView != null) {
            HapticCompat.performHapticFeedbackAsync(this.itemView, HapticConstants.PRIMARY_FEEDBACK, HapticConstants.SECONDARY_FEEDBACK);
        }
    }

    void setChoiceListener(ChoiceListener choiceListener) {
        this.listener = choiceListener;
    }

    @Override
    public void onDetached() {
        super.onDetached();
        // Removing the posted stop keeps it from running on a button that is no longer attached.
        // The references are dropped so the next checked bind sets them again.
        if (checkBox != null) {
            checkBox.removeCallbacks(stopRunnable);
            checkBox = null;
        }
        stopRunnable = null;
    }
}
