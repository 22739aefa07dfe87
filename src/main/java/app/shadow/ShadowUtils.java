/*
 * Puts a platform shadow on a view through ShadowSupport, only when ShadowSupport reports support.
 * A view that is not attached yet gets the shadow from a posted runnable.
 */
package app.shadow;

import android.view.View;

import app.util2.MiShareLogger;

import app.display.DimenUtils;
import material.ShadowSupport;

public abstract class ShadowUtils {
    /**
     * Computed from the first view's context and then reused for every later call, whatever that
     * view's density.
     */
    private static float defaultRadius=-1;
    private static final String TAG="ShadowUtils";

    public static void applyDefaultShadow(View v){
        if(defaultRadius<0){
            defaultRadius= DimenUtils.dpToPx(v.getContext(),0.68F);
        }
        float radius=defaultRadius;
        // The same dp value serves as both the vertical offset and the blur radius.
        ShadowUtils.applyShadow(v,0x33000000,0,radius,radius);
    }
    public static void applyShadow(View v,int color,float dx,float dy,float radius){
        if(!ShadowSupport.supported){
            MiShareLogger.info(TAG,"applyShadow| not support");
            return;
        }
        if(v.isAttachedToWindow()){
            ShadowSupport.apply(v, color, dx, dy, radius);
        }else{
            // Runs later from the view's message queue; applyShadowNow does not check attachment
            // again.
            v.post(()-> ShadowUtils.applyShadowNow(v, color, dx, dy, radius));
        }
    }
    private static void applyShadowNow(View v,int color,float dx,float dy,float radius){
        ShadowSupport.apply(v, color, dx, dy, radius);
    }
}
