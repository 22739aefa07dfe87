/*
 * Removes start and end markers from text, applies the given spans to the text between them and
 * sets the result on the TextView.
 */
package app.mishare.util;

import android.text.SpannableString;
import android.util.Log;
import android.widget.TextView;

public abstract class SpanUtils {
    public static void highlightSpans(TextView view, String text, String startFlag, String endFlag, Object... spans) {
        int startIndex = text.indexOf(startFlag);
        int endIndex = text.lastIndexOf(endFlag);

        if (startIndex >= endIndex || startIndex < 0) {
            Log.e("SpanUtils", "invalid targetTextStartIndex and targetTextEndIndex, targetTextStartIndex = " + startIndex + ", targetTextEndIndex = " + endIndex);
            return;
        }

        SpannableString spannable = new SpannableString(text.replace(startFlag, "").replace(endFlag, ""));
        // Removing the start marker shifts the end left by its length, so "a[b]c" gives start 1
        // and end 3-1=2, which spans "b" in "abc".
        endIndex -= startFlag.length();
        for (Object span : spans) {
            spannable.setSpan(span, startIndex, endIndex, 33);
        }
        view.setMovementMethod(ClearSelectionLinkMovementMethod.getInstance());
        view.setText(spannable);
    }
}
