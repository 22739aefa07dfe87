/*
 * Supplies rounded-card material whose corner radius, stroke width and blur flag can change after
 * apply. onPreApply fills in defaults for fields still at -1 before MaterialHelper builds any
 * drawable; the drawables take the clipper radius from cornerRadius and the outline from
 * createShape. setCornerRadius pushes a new radius into the current background, and setBlurEnabled
 * re-runs attachMaterial on the oval path so createMaterialToken reads the new flag.
 */
package app.shadow;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.view.View;

import app.util2.MiShareLogger;

import miuix.theme.token.MaterialToken;

import app.display.DimenUtils;

import graphics.blend.BlendModeConfig;
import graphics.blend.ShadowPresets;

public class CardMaterialHelper extends MaterialHelper{
    /**
     * -1 means unset; onPreApply replaces any negative value with a default before the first
     * drawable is built.
     */
    private float cornerRadius=-1;
    private int strokeWidth=-1;
    private boolean blurEnabled=true;
    /**
     * Returning true makes createMaterialToken always add the front-card metrics and state.
     */
    private boolean hasFrontCard(){
        return true;
    }


    /**
     * Re-applies the token only while the view is in a window; a detached view keeps its previous
     * token.
     */
    private void reapplyOnAttach(View v){
        if(v.isAttachedToWindow()) attachMaterial(this.target);
    }

    /**
     * The cast throws if the background is not a ShadowDrawable; both drawables this class builds
     * are ShadowDrawables, so this holds while the background set by apply is still in place.
     */
    private static void applyRadius(float radius,View v){
        ShadowDrawable drawable=(ShadowDrawable) v.getBackground();
        drawable.setCornerRadius(radius);
    }

    public void setBlurEnabled(boolean blurEnabled){
        if(this.blurEnabled!=blurEnabled){
            MiShareLogger.info("MaterialHelper","setBlurEnable:"+blurEnabled);
            this.blurEnabled=blurEnabled;
            // Only the oval path uses tokens, so the drawn background needs no update for blur.
            if(isOval()){
                findTarget(this::reapplyOnAttach);
            }
        }
    }
    public void setCornerRadius(float cornerRadius){
        // An equal radius does nothing; before apply, findTarget only logs, and the stored value
        // is read later by createShape and the clipper.
        if(this.cornerRadius==cornerRadius) return ;
        this.cornerRadius=cornerRadius;
        findTarget(v->applyRadius(cornerRadius,v));
    }

    @Override
    protected ShapeDrawable createMaterialDrawable() {
        Context context=this.getTargetContext();
        ShadowDrawable.Builder builder= ShadowDrawable.createRoundRectShadow(createShape(),cornerRadius);
        int[] colors=new int[] {
                -2136562010,
                998737799,
                -2130706433,
                -2130706433,
                1000777382,
                -839255559,
                872415231
        };
        float[] sweepP=new float[]{
                0.03f,
                0.09f,
                0.17f,
                0.30f,
                0.47f,
                0.75f,
                0.90f
        };
        int color=0x66000000;
        float dx=0;
        float dy=DimenUtils.dpToPx(context,5F);
        float radius=DimenUtils.dpToPx(context,18F);
        int blendColorRes=0xFF676767;
        // Border is 0.68 of the stroke, truncated: a stroke of 3 px gives (int) 2.04 = 2 px.
        int strokeWidth=(int) (0.68F*this.strokeWidth);

        ShadowDrawable.Builder configured=builder.setShadow(color,dx,dy,radius)
                .setSweepGradientBorder(strokeWidth,
                        colors,sweepP)
                .setColor(blendColorRes);
        return configured.build();
    }

    @Override
    protected ShapeDrawable createBackgroundDrawable() {
        // Oval-path background: transparent with no shadow layer, so the clipper never gets
        // clip-out enabled and draw paints nothing visible; the stroke width only insets the clip
        // path.
        ShadowDrawable.Builder builder= ShadowDrawable.createRoundRectShadow(createShape(),cornerRadius);
        return builder
                .setStrokeWidth(strokeWidth)
                .build();
    }

    @Override
    protected MaterialToken createMaterialToken() {
        boolean frontCard=hasFrontCard();
        if(!blurEnabled&&!frontCard){
            MiShareLogger.info("MaterialHelper","getMaterialToken| no material");
            return null;
        }
        Context context=getTargetContext();
        MaterialToken.Builder builder=new MaterialToken.Builder(30,"tap-card","light");
        MiShareLogger.info("MaterialHelper","getMaterialToken:frontCard="+frontCard+", blur="+blurEnabled);
        // Without blur the palette is left unset and only the shape is set.
        if(blurEnabled){
            builder.setPalette(BlendModeConfig.overlayTriple)
                    .setShape(1,1,0,40);
        }else{
            builder.setShape(1,1,0,40);
        }
        if(frontCard){
            return builder.setMetrics(ShadowPresets.softShadow)
                    .setState(0x66000000,0, DimenUtils.dpToPx(context,24F), DimenUtils.dpToPx(context,18F),1.0F)
                    .build();
        }
        return builder.build();
    }

    @Override
    protected void onPreApply(View v) {
        super.onPreApply(v);
        // Defaults must exist before apply builds drawables, because createShape and the clipper
        // read cornerRadius and the drawables read strokeWidth.
        if(this.cornerRadius<0) this.cornerRadius=1.0F;
        if(this.strokeWidth<0) this.strokeWidth=DimenUtils.dpToPx(this.getTargetContext(),1.0F);
    }

    @Override
    protected Shape createShape() {
        return new RoundedRectShape(cornerRadius);
    }
}
