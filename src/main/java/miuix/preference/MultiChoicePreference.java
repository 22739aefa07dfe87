/*
 * A checkable preference item that carries a string value, read from the ChoicePreference "value"
 * attribute or set through setValue(). Change requests go first to an optional ChoiceListener and
 * then to the base listener, and each completed change is reported to the ChoiceListener after the
 * base notification. onClick() arms a pending check animation and fires haptic feedback unless a
 * refused change disarms it. The next checked bind either plays the animation or settles the
 * drawable. Each bind also mirrors the checked state onto Checkable title and summary views, and
 * when accessibility is on it makes the whole row speak as a single check box.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.preference.PreferenceViewHolder;

import com.miui.mishare.connectivity.R;

import miuix.view.HapticCompat;
import miuix.view.HapticConstants;

public class MultiChoicePreference extends BaseCheckBoxPreference implements Checkable {
    /**
     * Set only through the package-private setChoiceListener(). When it is null,
     * callChangeListener() and notifyChanged() skip it and behave like the base class.
     */
    private ChoiceListener listener;
    /**
     * TypedArray.getString() gives null when the attribute is absent, so an item built in code has
     * no value until setValue() is called.
     */
    private String value;
    private View itemView;
    /**
     * Armed by onClick(), cleared when callChangeListener() refuses, and consumed only by a bind
     * that finds the item checked.
     */
    private boolean pendingAnimation;

    public MultiChoicePreference(Context context) {
        this(context, null);
    }

    public MultiChoicePreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.multiChoicePreferenceStyle);
    }

    public MultiChoicePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MultiChoicePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ChoicePreference, defStyleAttr, defStyleRes);
        this.value = typedArray.getString(R.styleable.ChoicePreference_value);
        // The TypedArray is released once the value is copied out, so it must not be read after
        // this.
        typedArray.recycle();
    }

    /**
     * The delegate calls isChecked() each time node info is built, so the announced state follows
     * later changes without a rebind. Title and summary are hidden so that services don't read
     * their text twice, once on their own and once through the row.
     */
    private void setupAccessibility(View title, View summary) {
        if (title != null) {
            title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        if (summary != null) {
            summary.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        ViewCompat.setAccessibilityDelegate(this.itemView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                info.setClickable(true);
                info.setCheckable(true);
                info.setChecked(isChecked());
                // Reporting the CheckBox class makes services announce the row as a check box,
                // although the row itself is not one.
                info.setClassName(CheckBox.class.getName());

                // The whole item is announced as one check box with the visible title and summary
                StringBuilder sb = new StringBuilder();
                // Only visible TextViews add text, and the space goes in only when both do. For
                // example, title "Sync" and summary "On" give "Sync On". With neither, setContentDescription is not
                // called.
                if (title != null && title.getVisibility() == View.VISIBLE && title instanceof TextView) {
                    sb.append(((TextView) title).getText());
                }
                if (summary != null && summary.getVisibility() == View.VISIBLE && summary instanceof TextView) {
                    if (sb.length() > 0) sb.append(" ");
                    sb.append(((TextView) summary).getText());
                }
                if (sb.length() > 0) {
                    info.setContentDescription(sb.toString());
                }
            }
        });
    }

    /**
     * Acts only when the button drawable is a StateListDrawable whose current state is an
     * AnimatedVectorDrawable, and otherwise does nothing. With animate true, a running animation
     * is stopped and reset so it always replays from the start. With animate false, an idle
     * drawable is started and stopped at once, so no transition stays in progress.
     */
    private void animateButton(CompoundButton checkBox, boolean animate) {
        Drawable buttonDrawable = checkBox.getButtonDrawable();
        if (buttonDrawable instanceof StateListDrawable) {
            Drawable current = buttonDrawable.getCurrent();
            if (current instanceof AnimatedVectorDrawable) {
                AnimatedVectorDrawable avd = (AnimatedVectorDrawable) current;
                if (animate) {
                    if (avd.isRunning()) {
                        avd.stop();
                        avd.reset();
                    }
                    avd.start();
                } else {
                    if (!avd.isRunning()) {
                        avd.start();
                        avd.stop();
                    }
                }
            }
        }
    }

    public String getValue() {
        return this.value;
    }

    /**
     * The listener is asked first; when it refuses, super.callChangeListener() is not called at
     * all. Any refusal drops the pending animation so the next bind shows no transition.
     */
    @Override
    public boolean callChangeListener(Object newValue) {
        ChoiceListener choiceListener = this.listener;
        boolean ret = true;
        // The || short-circuits, so a refusal by the choice listener also skips the base change
        // listener.
        if ((choiceListener != null && !choiceListener.onChoiceRequested(this, newValue)) || !super.callChangeListener(newValue)) {
            ret = false;
        }
        if (!ret && pendingAnimation) {
            pendingAnimation = false;
        }
        return ret;
    }

    @Override
    protected void notifyChanged() {
        // The listener hears of the change only after super.notifyChanged() has run.
        super.notifyChanged();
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
        // Toggling goes through setChecked() so that it takes the same path as a direct change.
        setChecked(!isChecked());
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // itemView is kept for the accessibility delegate and for haptic feedback in onClick().
        super.onBindViewHolder(holder);
        this.itemView = holder.itemView;

        View titleView = holder.itemView.findViewById(android.R.id.title);
        // Views that implement Checkable get the checked state so their own drawable states can
        // follow it.
        if (titleView instanceof Checkable)
            ((Checkable) titleView).setChecked(isChecked());

        View summaryView = holder.itemView.findViewById(android.R.id.summary);
        if (summaryView instanceof Checkable)
            ((Checkable) summaryView).setChecked(isChecked());

        View checkBox = holder.itemView.findViewById(android.R.id.checkbox);
        if (checkBox instanceof CompoundButton) {
            CompoundButton cb = (CompoundButton) checkBox;
            // An unchecked bind leaves pendingAnimation untouched, so only a checked bind consumes
            // it.
            if (this.isChecked()) {
                this.animateButton(cb, this.pendingAnimation);
                this.pendingAnimation = false;
            }
        }

        if (isAccessibilityEnabled()) {
            // The button is hidden so the row's delegate is the only announcement. None of this is
            // set up unless isAccessibilityEnabled() is true.
            if (checkBox != null)
                checkBox.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            this.setupAccessibility(titleView, summaryView);
        }
    }

    @Override
    protected void onClick() {
        // The flag is set before super.onClick() so that anything clearing it during that call,
        // such as a refused callChangeListener(), also suppresses the haptic. No haptic fires
        // before the item has been bound.
        pendingAnimation = true;
        super.onClick();
        if (pendingAnimation && this.itemView != null) {
            HapticCompat.performHapticFeedbackAsync(this.itemView, HapticConstants.PRIMARY_FEEDBACK, HapticConstants.SECONDARY_FEEDBACK);
        }
    }

    /**
     * MultiChoicePreferenceCategory calls this from addPreference() once the item has been
     * accepted.
     */
    void setChoiceListener(ChoiceListener choiceListener) {
        this.listener = choiceListener;
    }

}
