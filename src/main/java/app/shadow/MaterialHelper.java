/*
 * Attaches either a drawn shadow background or a platform material token to one view. apply
 * records the target, lets subclasses set defaults in onPreApply, asks BlurSupport whether the
 * oval path is supported, and sets the matching background. Once the view is attached,
 * applyMaterial either resolves createMaterialToken onto the view through attachMaterial or grows
 * the layout to fit the drawn shadow. materialApplied and borderCleared persist across calls, so
 * re-attaching and clearBorder act on the current state.
 */
package app.shadow;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.view.View;
import android.view.ViewGroup;

import app.util2.MiShareLogger;
import app.util2.UIUtils;

import java.util.function.Consumer;

import miuix.theme.token.MaterialToken;

import app.blur.BlurSupport;
import material.MaterialTokenResolver;
import material.ViewShadowHelper;

public abstract class MaterialHelper {

    /**
     * Set on every apply; true means the token path is used and the background is only a
     * transparent shape.
     */
    private boolean oval=false;
    private boolean materialApplied, borderCleared=false;
    protected View target;

    /**
     * In landscape the end margin shrinks by the end padding instead; the bottom-padding check
     * still gates both. In portrait, bottomMargin 40 with paddingBottom 12 becomes 28.
     */
    public static void moveBottomPaddingToMargin(View v){
        int paddingBottom=v.getPaddingBottom();
        if(paddingBottom<=0) return ;
        ViewGroup.LayoutParams ml=v.getLayoutParams();
        if(!(ml instanceof ViewGroup.MarginLayoutParams)) return ;
        ViewGroup.MarginLayoutParams ms=(ViewGroup.MarginLayoutParams) ml;
        boolean land=v.getContext().getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE;
        if(land){
            ms.setMarginEnd(ms.getMarginEnd()-v.getPaddingEnd());
        }else{
            ms.bottomMargin-=v.getPaddingBottom();
        }
        v.requestLayout();
    }
    /**
     * Stops a deferred layout callback from applying a second time once something has already set
     * materialApplied.
     */
    private void applyWhenAttached(View v){
        if(materialApplied){
            MiShareLogger.info("MaterialHelper","apply| has apply Material");
        }else{
            applyMaterial(v);
        }
    }
    public final void apply(View v){
        // The same view again is ignored; a different view replaces target, and the old view keeps
        // its background.
        if(target==v){
            MiShareLogger.info("MaterialHelper","has applied");
            return ;
        }
        target=v;
        onPreApply(v);
        oval=BlurSupport.isOvalSupported(v.getContext());
        ShapeDrawable d=oval?createBackgroundDrawable():createMaterialDrawable();
        v.setBackground(d);
        // A view that is not attached yet gets applyMaterial later, from UIUtils.runWhenLaidOut.
        if(v.isAttachedToWindow()) applyMaterial(v);
        else UIUtils.runWhenLaidOut(v,()->applyWhenAttached(v));
    }
    protected void attachMaterial(View target){
        final String TAG="MaterialHelper";
        // Removes the material set earlier before resolving a new token.
        if(materialApplied){
            MiShareLogger.info(TAG,"onAttach| clear material has set");
            BlurSupport.setMaterial(target,null);
        }
        MiShareLogger.info(TAG,"onAttach| applyViewMaterial");
        MaterialToken token= createMaterialToken();
        // A null token leaves the view with no material and marks it unapplied.
        if(token==null){
            materialApplied=false;
            return ;
        }
        if(borderCleared){
            MiShareLogger.info(TAG,"onAttach|clear border");
            // metric3 is zeroed on each new token, so the cleared border also holds on every later
            // re-attach.
            token.metric3=0;
        }
        BlurSupport.setMaterial(target,MaterialTokenResolver.resolve(token));
        materialApplied=true;
    }
    public void clearBorder(){
        // The flag is set even without a target, so a later attachMaterial still drops the border.
        borderCleared=true;
        if(target==null){
            MiShareLogger.info("MaterialHelper","clearBorder fail");
            return ;
        }
        // Oval path: ViewShadowHelper removes the border, but only once material is on. Drawn
        // path: the sweep ring is dropped from the ShadowDrawable.
        if(isOval()){
            if(materialApplied){
                ViewShadowHelper.clearBorder(target);
            }
        }else{
            Drawable bg= target.getBackground();
            if( bg instanceof ShadowDrawable){
                ((ShadowDrawable) bg).clearSweepBorder();
            }
        }
        target.invalidate();
    }
    protected void findTarget(Consumer<View> consumer) {
        View result= target;
        if(result ==null) MiShareLogger.info("MaterialHelper","findTarget | has not apply");
        else consumer.accept(result);
    }
    /**
     * Throws NullPointerException before apply, while target is still null.
     */
    protected final Context getTargetContext(){
        return target.getContext();
    }

    protected abstract ShapeDrawable createMaterialDrawable();
    /**
     * Default oval-path background: the subclass shape with a fully transparent fill.
     */
    protected ShapeDrawable createBackgroundDrawable(){
        ShapeDrawable d=new ShapeDrawable(createShape());
        d.getPaint().setColor(0);
        return d;
    }
    protected abstract MaterialToken createMaterialToken();
    /**
     * The drawn path sets materialApplied without any token, which also keeps applyWhenAttached
     * from growing the layout a second time.
     */
    protected void applyMaterial(View target){
        if(isOval()) attachMaterial(target);
        else{
            materialApplied=true;
            LayoutShadowFitter.fitLayoutToShadow(target);
        }
    }
    protected void onPreApply(View v){}
    protected abstract Shape createShape();
    protected boolean isOval(){ return oval;}
}
