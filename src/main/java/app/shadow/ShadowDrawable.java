/*
 * A ShapeDrawable that draws a shadow layer around its shape, optionally a sweep-gradient ring on
 * the shape's edge, and can clip the interior out so only shadow and ring show. The Builder picks
 * an oval or rounded-rect Clipper and sets shadow, ring, stroke width and fill color. setShadow
 * records insets that setBounds subtracts and getPadding reports, which LayoutShadowFitter adds
 * back to the view size. onBoundsChange keeps the gradient center and clip path in step with the
 * bounds, and draw brackets the shape and ring between beginClip and endClip when the fill is
 * transparent.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.util.Log;

public class ShadowDrawable extends ShapeDrawable{
    /**
     * When null, draw never clips and clipCanvas does nothing.
     */
    private Clipper clipper;
    /**
     * Filled by applyShadowLayer; it stays zero without setShadow, so setBounds and getPadding
     * then leave sizes unchanged.
     */
    private final Rect shadowInsets=new Rect();
    private SweepGradientBorder sweepBorder;

    public static class SweepGradientBorder{
        private final int[] colors;
        private final float[] positions;
        private final Paint paint=new Paint();
        /**
         * The ring is a stroke centered on the shape's outline, so half its width lies outside the
         * shape.
         */
        public SweepGradientBorder(int strokeWidth,int[] colors,float[] positions){
            this.colors=colors;
            this.positions=positions;
            Paint p=this.paint;
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(strokeWidth);
        }
        public void drawBorder(Canvas canvas, Shape shape){
            shape.draw(canvas, this.paint);
        }
        public void updateGradient(Rect bounds){
            // The center is measured from the bounds' origin because draw translates the canvas to
            // bounds.left/top before drawBorder.
            SweepGradient sweepGradient = new SweepGradient(bounds.width()/2f, bounds.height()/2f,
                    colors, positions);
            paint.setShader(sweepGradient);
        }
    }
    public ShadowDrawable(Shape shape){
        super(shape);
        // A transparent fill is what draw reads as the signal to clip the shape out.
        this.getPaint().setColor(0);
    }

    public static Builder createOvalShadow(){
        return new Builder(new OvalShape())
                .setClipper(new OvalClipper());
    }
    public static ShadowDrawable.Builder createRoundRectShadow(Shape shape, float radius){
        return new Builder(shape)
                .setClipper(new RoundRectClipper(radius));
    }

    private void applyShadowLayer(int color, int dx, int dy, int radius){
        this.getPaint().setShadowLayer(radius,dx,dy,color);
        // Each inset is radius plus offset: radius 54 with dy 72 gives 54 left and right and 126
        // top and bottom.
        this.shadowInsets.set(radius+dx,radius+dy,radius+dx,radius+dy);
    }

    @Override
    public void draw(Canvas canvas) {
        // a transparent fill only shows the shadow, so the shape itself is clipped out
        boolean clipInside=this.getPaint().getColor()==0&&this.clipper!=null;
        // The clip-out is active before super.draw, so only the shadow outside the clip path
        // lands.
        if(clipInside){
            this.clipper.beginClip(canvas);
        }
        super.draw(canvas);
        if(this.sweepBorder!=null){
            Rect bounds=this.getBounds();
            // ShapeDrawable draws its shape at the bounds' origin, so the ring is translated the
            // same way and the canvas restored afterwards.
            int saveCount = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            this.sweepBorder.drawBorder(canvas, this.getShape());
            canvas.restoreToCount(saveCount);
        }
        // endClip restores only when beginClip actually saved, which needs clip-out support.
        if(clipInside){
            this.clipper.endClip(canvas);
        }
    }
    public void clearSweepBorder(){
        this.sweepBorder=null;
    }

    /**
     * Clips the canvas to the inside of the shape for callers; draw itself uses only the clip-out.
     */
    public void clipCanvas(Canvas canvas){
        if(this.clipper!=null){
            this.clipper.applyClip(canvas);
        }
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Always reports padding, even when every inset is zero.
        padding.set(shadowInsets);
        return true;
    }

    /**
     * Shapes other than RoundedRectShape are ignored. The new clipper copies stroke width,
     * clip-out flag and fill paint from the old one and rebuilds its path at once, because
     * unchanged bounds trigger no onBoundsChange.
     */
    public void setCornerRadius(float radius){
        if(this.getShape() instanceof RoundedRectShape){
            ((RoundedRectShape) this.getShape()).setRadius(radius);
            Clipper oldClipper=this.clipper;
            this.clipper=new RoundRectClipper(radius);
            if(oldClipper!=null){
                this.clipper.strokeWidth=oldClipper.strokeWidth;
                this.clipper.supportClipOut= oldClipper.supportClipOut;
                this.clipper.fillPaint=oldClipper.fillPaint;
                if(!this.getBounds().isEmpty()){
                    this.clipper.updateClipRect(this.getBounds());
                }
            }
            this.invalidateSelf();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if(this.sweepBorder!=null){
            this.sweepBorder.updateGradient(bounds);
        }
        if(this.clipper!=null){
            this.clipper.updateClipRect(bounds);
        }
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // keep room for the shadow inside the given bounds
        Rect shadowInsets=this.shadowInsets;
        // With insets 54/126, setBounds(0,0,300,300) becomes (54,126,246,174), leaving the shadow
        // room inside the view.
        super.setBounds(left+shadowInsets.left, top+shadowInsets.top, right-shadowInsets.right, bottom-shadowInsets.bottom);
    }

    /**
     * ShadowDrawable.setCornerRadius copies its private fields when it swaps clippers.
     */
    abstract static class Clipper{
        private boolean supportClipOut;
        protected int strokeWidth=1;
        protected RectF clipRect=new RectF();
        private int saveCount;
        private Paint fillPaint=null;

        protected void updateClipRect(Rect bounds){
            this.clipRect.set(bounds);
            // Insets by half the stroke, so bounds 0..200 with stroke 2 give 1..199, the inner
            // edge of the ring.
            this.clipRect.inset((float) this.strokeWidth /2, (float)this.strokeWidth /2);
        }
        public void beginClip(Canvas canvas){
            // Without clip-out support nothing is saved and endClip does nothing.
            if(this.supportClipOut){
                if(this.fillPaint!=null){
                    // The fill is drawn before the clip-out is set, so it covers the interior the
                    // shape leaves clipped.
                    this.drawStroke(canvas, this.fillPaint);
                }
                this.saveCount=canvas.save();
                this.applyClipOut(canvas);
            }
        }
        public abstract void applyClip(Canvas canvas);
        public abstract void applyClipOut(Canvas canvas);
        abstract void drawStroke(Canvas canvas, Paint paint);
        public void endClip(Canvas canvas){
            if(this.saveCount>0){
                canvas.restoreToCount(this.saveCount);
                // Reset to 0 so a second endClip does not restore again.
                this.saveCount=0;
            }
        }
        public void setStrokeColor(int strokeColor){
            Log.i("MiShadowDrawable","setColor:"+strokeColor);
            // A zero color removes the fill paint, so beginClip draws no fill.
            if(strokeColor==0){
                this.fillPaint=null;
                return ;
            }
            if(this.fillPaint ==null){
                this.fillPaint =new Paint();
                this.fillPaint.setStyle(Paint.Style.FILL);
                this.fillPaint.setAntiAlias(true);
            }
            this.fillPaint.setColor(strokeColor);
        }

        @Override
        public String toString() {
            return "Clipper{stroke=" + strokeWidth+", supportClipOut="+supportClipOut+ '}';
        }
    }
    static class OvalClipper extends Clipper{
        protected final Path path=new Path();
        @Override
        protected void updateClipRect(Rect bounds){
            super.updateClipRect(bounds);
            this.path.rewind();
            this.path.addOval(this.clipRect, Path.Direction.CW);
        }
        @Override
        public void applyClip(Canvas canvas){
            canvas.clipPath(this.path);
        }
        @Override
        public void applyClipOut(Canvas canvas) {
            canvas.clipOutPath(this.path);
        }
        @Override
        void drawStroke(Canvas canvas, Paint paint){
            canvas.drawPath(this.path, paint);
        }
    }

    static class RoundRectClipper extends  Clipper{
        protected final Path path=new Path();
        private final float radius;

        public RoundRectClipper(float radius){
            this.radius=radius;
        }
        @Override
        protected void updateClipRect(Rect bounds){
            super.updateClipRect(bounds);
            this.path.rewind();
            // The corner shrinks by half the stroke to match the inset rect and never goes below
            // 0: radius 3 with stroke 2 gives 2, and radius 1 with stroke 3 gives 0.
            float radius=Math.max(this.radius-(float) this.strokeWidth /2,0);
            this.path.addRoundRect(this.clipRect,radius,radius,Path.Direction.CW);
        }

        @Override
        public void applyClip(Canvas canvas) {
            canvas.clipPath(this.path);
        }

        @Override
        public void applyClipOut(Canvas canvas) {
            canvas.clipOutPath(this.path);
        }

        @Override
        void drawStroke(Canvas canvas, Paint paint) {
            canvas.drawPath(path, paint);
        }
    }
    public static class Builder{
        private final ShadowDrawable drawable;

        public Builder(Shape shape){
            this.drawable=new ShadowDrawable(shape);
        }
        /**
         * Private, so only the factory methods choose the clipper.
         */
        private Builder setClipper(Clipper clipper){
            this.drawable.clipper =clipper;
            return this;
        }
        /**
         * Does nothing when the drawable has no clipper.
         */
        public Builder setSupportClipOut(boolean supportClipOut){
            if(this.drawable.clipper !=null){
                this.drawable.clipper.supportClipOut=supportClipOut;
            }
            return this;
        }
        public ShadowDrawable build(){
            return this.drawable;
        }
        public Builder setColor(int color){
            // newer platforms fill the shape itself, older ones paint the color through the clipper
            int sdkInt=Build.VERSION.SDK_INT;
            // Above SDK 35 the color fills the drawable's paint, which turns off draw's clipping;
            // at 35 and below it becomes the clipper's fill, drawn before the clip-out.
            if(sdkInt>35){
                this.drawable.getPaint().setColor(color);
            }else if(this.drawable.clipper !=null){
                this.drawable.clipper.setStrokeColor(color);
            }
            return this;
        }
        public Builder setShadow(int color, float dx, float dy, float radius){
            // Values round up, so a radius of 54.2 px becomes 55.
            this.drawable.applyShadowLayer(color,(int) Math.ceil(dx),(int) Math.ceil(dy),(int) Math.ceil(radius));
            // A shadow turns on clip-out, so the opaque interior is cut away and the shadow shows.
            this.setSupportClipOut(true);
            return this;
        }
        public Builder setStrokeWidth(int strokeWidth){
            if(this.drawable.clipper !=null){
                this.drawable.clipper.strokeWidth=strokeWidth;
            }
            return this;
        }
        public Builder setSweepGradientBorder(int strokeWidth,int[] colors,float[] positions){
            // Bad arrays leave the drawable without a ring and the clipper unchanged.
            if(colors==null||colors.length<2||positions==null||positions.length<2||colors.length!=positions.length){
                Log.w("MiShadowDrawable","setSweepGradientBorder| illegal params");
                return this;
            }
            this.drawable.sweepBorder=new SweepGradientBorder(strokeWidth,colors,positions);
            // The ring width also becomes the clipper's stroke, so the clip path follows the
            // ring's inner edge.
            return this
                    .setSupportClipOut(true)
                    .setStrokeWidth(strokeWidth);
        }
    }
}
