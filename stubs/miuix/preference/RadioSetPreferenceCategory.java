// Stand-in for miuix.preference.RadioSetPreferenceCategory (vendor UI library, not served here): a category whose choice rows form one radio set.
package miuix.preference;

import android.content.Context;
import android.util.AttributeSet;

public class RadioSetPreferenceCategory extends PreferenceCategory {

    public RadioSetPreferenceCategory(Context context) {
        super(context);
    }

    public RadioSetPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioSetPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RadioSetPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
