/*
 * Defines blur options plus drawing, resizing and teardown for a BlurView.
 */
package com.miui.mishare.view.blurview;

import android.graphics.Canvas;

import blur.BlurOptions;

interface BlurStrategy extends BlurOptions {
    void destroy();

    void drawBlur(Canvas canvas);

    void updateSize();
}
