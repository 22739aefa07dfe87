/*
 * A loading ball view shrunk to 0.75 scale around its top-left corner, so it keeps its left and
 * top edges while taking less space.
 */
package com.miui.mishare.view.widget;

import android.content.Context;
import android.util.AttributeSet;

import loading.LoadingBallView;

public class LoadingBallViewByDrariro extends LoadingBallView {
    public LoadingBallViewByDrariro(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        super.initView();
        setPivotX(0.0f);
        setPivotY(0.0f);
        setScaleX(0.75f);
        setScaleY(0.75f);
    }
}
