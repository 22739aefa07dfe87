/*
 * Supplies an oval button's look for MaterialHelper. When BlurSupport accepts the oval path, the
 * view gets MaterialHelper's default transparent oval background plus the token from
 * createMaterialToken; otherwise it gets the ShadowDrawable built by createMaterialDrawable. Both
 * methods read sizes through getTargetContext, so they work only after apply has set the target.
 */
package app.shadow;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;

import graphics.blend.BlendModeConfig;
import graphics.blend.ShadowPresets;

import miuix.theme.token.MaterialToken;

import app.display.DimenUtils;

public class ButtonMaterialHelper extends MaterialHelper {

    @Override
    protected ShapeDrawable createMaterialDrawable() {
        Context context=getTargetContext();
        ShadowDrawable.Builder builder= ShadowDrawable.createOvalShadow();
        // The seven colors pair index by index with the seven sweepP stops; setSweepGradientBorder
        // keeps no border if the lengths differ or either array has fewer than two entries.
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
        int color=0x33000000;
        float dx=0;
        // setShadow rounds these dp conversions up to whole pixels and shrinks the drawable's
        // bounds by radius plus offset on each side.
        float dy= DimenUtils.dpToPx(context,24F);
        float radius= DimenUtils.dpToPx(context,18F);
        int blendColorRes=0xFF676767;
        // setColor runs last: on newer platforms the opaque fill stops draw from clipping the
        // shape out.
        builder.setShadow(color,dx,dy,radius)
                .setSweepGradientBorder(
                        DimenUtils.dpToPx(context,0.68F),
                        colors,sweepP)
                .setColor(blendColorRes);
        // The same ShadowDrawable stays the view's background, so later clearBorder calls act on
        // this instance.
        return builder.build();
    }

    @Override
    protected MaterialToken createMaterialToken() {
        Context context=getTargetContext();
        MaterialToken.Builder builder=new MaterialToken.Builder(30,"tap-button","light");
        return builder.setPalette(BlendModeConfig.overlayTriple)
                .setShape(1,1,0,40)
                .setMetrics(ShadowPresets.softShadow)
                .setState(0x66000000,0, DimenUtils.dpToPx(context,24F), DimenUtils.dpToPx(context,18F),1.0F)
                .build();
    }

    @Override
    protected Shape createShape() {
        return new OvalShape();
    }
}
