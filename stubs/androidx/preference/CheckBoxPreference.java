// Stand-in for androidx.preference.CheckBoxPreference (library not served here): only the members the app calls.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

/** A two-state preference shown with a check box at the row's end. */
public class CheckBoxPreference extends TwoStatePreference {
    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkBoxPreferenceStyle);
    }

    public CheckBoxPreference(Context context) {
        this(context, null);
    }

    @Override
    View onCreateDefaultWidget(Context context) {
        // Like the library's widget layout: the row takes the clicks, the box only shows the state.
        CheckBox box = new CheckBox(context);
        box.setId(android.R.id.checkbox);
        box.setFocusable(false);
        box.setClickable(false);
        box.setBackground(null);
        return box;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        syncCheckableView(holder);
    }
}
