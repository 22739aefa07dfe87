/*
 * Enlarges a view's fixed layout size by the padding its background reports. A ShadowDrawable
 * shrinks its shape by its shadow insets, so adding them back keeps the shape at the intended
 * size. Views with no background or no positive width or height are left unchanged.
 */
package app.shadow;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import app.util2.MiShareLogger;

public abstract class LayoutShadowFitter {

    /**
     * Reused scratch rect, so each call avoids allocating one.
     */
    private static final Rect paddingRect=new Rect();
    public static void fitLayoutToShadow(View v){
        String tag="LayoutShadowFitter";
        Drawable bg= v.getBackground();
        if(bg==null){
            MiShareLogger.info(tag,"fix| no need fix width");
            return;
        }
        ViewGroup.LayoutParams params =v.getLayoutParams();
        // Only positive sizes count as exact; MATCH_PARENT (-1) and WRAP_CONTENT (-2) do not.
        // Width 100 with WRAP_CONTENT height passes, but only the width grows.
        if(params==null||params.height<=0&&params.width<=0){
            MiShareLogger.info(tag,"fix| no exactly size");
            return ;
        }
        // grow the exact size by the background's shadow padding
        Rect padding=paddingRect;
        bg.getPadding(padding);
        int horizontal=padding.left+padding.right;
        int vertical=padding.top+padding.bottom;
        boolean resize=false;
        // Each axis grows on its own: left and right insets of 54 turn width 100 into 208.
        if(params.width>0&&horizontal>0){
            params.width+=horizontal;
            resize=true;
        }
        if(params.height>0&&vertical>0){
            params.height+=vertical;
            resize=true;
        }
        if(resize){
            MiShareLogger.info(tag,"fix| resize view");
            v.requestLayout();
        }
    }
}
