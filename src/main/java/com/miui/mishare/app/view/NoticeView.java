/*
 * Image view that can be declared in layouts and adds nothing to the AppCompat image view.
 */
package com.miui.mishare.app.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class NoticeView extends AppCompatImageView {
    public NoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
