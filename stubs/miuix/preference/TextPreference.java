// Stand-in for miuix.preference.TextPreference (vendor UI library, not served here): a row with a text at its end.
package miuix.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class TextPreference extends Preference {
    private CharSequence mText;

    public TextPreference(Context context) {
        super(context);
    }

    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /** The text shown at the row's end. */
    public void setText(CharSequence text) {
        if (!TextUtils.equals(text, mText)) {
            mText = text;
            notifyChanged();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        bindEndText(holder, mText);
    }

    /**
     * Shows {@code text} in a TextView inside the row's widget frame (made on first use); the
     * frame is hidden while the text is empty.
     */
    static void bindEndText(PreferenceViewHolder holder, CharSequence text) {
        View frame = holder.findViewById(android.R.id.widget_frame);
        if (!(frame instanceof ViewGroup)) {
            return;
        }
        ViewGroup widgetFrame = (ViewGroup) frame;
        TextView textView = widgetFrame.findViewById(android.R.id.text2);
        if (textView == null) {
            textView = new TextView(widgetFrame.getContext());
            textView.setId(android.R.id.text2);
            textView.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
            widgetFrame.addView(textView);
        }
        textView.setText(text);
        boolean empty = TextUtils.isEmpty(text);
        textView.setVisibility(empty ? View.GONE : View.VISIBLE);
        widgetFrame.setVisibility(empty && widgetFrame.getChildCount() == 1 ? View.GONE : View.VISIBLE);
    }
}
