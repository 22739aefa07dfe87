/*
 * The constructor sets up a default algorithm, sizes the shrunk bitmap and hooks a pre-draw
 * listener on the target's view tree, so each frame of that tree first refreshes the blur.
 * updateBlur renders into internalBitmap and drawBlur only reads it. The rendering flag stops both
 * the listener and drawBlur while the target, which can include the blur view, is drawn into the
 * bitmap. Without a measured size updateSize builds no bitmap, and then updateBlur and drawBlur do
 * nothing. destroy removes the listener and frees the algorithm and the bitmap.
 */
package com.miui.mishare.view.blurview;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Random;

import blur.BlurAlgorithm;

/**
 * The live blur of a BlurView: before each frame it draws the target view (what lies behind the
 * blur view) into a shrunk bitmap at the blur view's position, blurs it with the algorithm and
 * has the blur view paint it, tinted with the overlay colour, under its children.
 */
class MiShareReceiver implements BlurStrategy {
    /**
     * In full-size pixels; updateBlur divides it by scale for the shrunk bitmap.
     */
    private static final float DEFAULT_RADIUS = 16f;
    private static final int NOISE_SIZE = 64;
    /**
     * Alpha out of 255 for the noise layer, so the grain stays faint.
     */
    private static final int NOISE_ALPHA = 12;

    private final BlurView blurView;
    private final View target;
    private final int overlayColor;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused every frame, so locating the views allocates nothing.
     */
    private final int[] blurViewLocation = new int[2];
    private final int[] targetLocation = new int[2];

    private BlurAlgorithm algorithm;
    private float radius = DEFAULT_RADIUS;
    private boolean enabled = true;
    private boolean autoInvalidate;
    private boolean applyNoise;
    private boolean rendering;
    private Bitmap internalBitmap;
    private Canvas internalCanvas;
    private float scale = 1f;
    private Paint noisePaint;

    /**
     * Returning true lets the frame go on; no refresh starts while one is already drawing.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
        if (!rendering) {
            updateBlur();
        }
        return true;
    };

    MiShareReceiver(BlurView blurView, View target, int overlayColor) {
        this.blurView = blurView;
        this.target = target;
        this.overlayColor = overlayColor;
        this.algorithm = new blur.MiShareReceiver(blurView.getContext());
        // The blur view may not be measured yet here, in which case no bitmap exists until
        // updateSize is called again.
        updateSize();
        setAutoInvalidate(true);
    }

    @Override
    public BlurStrategy setBlurAlgorithm(BlurAlgorithm blurAlgorithm) {
        // A null or identical algorithm is ignored. A new one destroys and replaces the old, and
        // the bitmap is rebuilt because its scale and config come from the algorithm.
        if (blurAlgorithm != null && blurAlgorithm != algorithm) {
            algorithm.destroy();
            algorithm = blurAlgorithm;
            updateSize();
        }
        return this;
    }

    @Override
    public BlurStrategy setAutoInvalidate(boolean autoInvalidate) {
        ViewTreeObserver observer = target.getViewTreeObserver();
        // Removing first means the listener is never registered twice. It is registered again only
        // while the blur is enabled.
        observer.removeOnPreDrawListener(preDrawListener);
        this.autoInvalidate = autoInvalidate && enabled;
        if (this.autoInvalidate) {
            observer.addOnPreDrawListener(preDrawListener);
        }
        return this;
    }

    @Override
    public BlurStrategy setBlurEnabled(boolean enabled) {
        this.enabled = enabled;
        setAutoInvalidate(enabled);
        blurView.invalidate();
        return this;
    }

    @Override
    public BlurStrategy setApplyNoise(boolean applyNoise) {
        this.applyNoise = applyNoise;
        if (applyNoise && noisePaint == null) {
            noisePaint = new Paint();
            noisePaint.setShader(new BitmapShader(makeNoise(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            noisePaint.setAlpha(NOISE_ALPHA);
        }
        return this;
    }

    @Override
    public BlurStrategy setBlurRadius(float radius) {
        this.radius = radius;
        return this;
    }

    @Override
    public void destroy() {
        setAutoInvalidate(false);
        algorithm.destroy();
        if (internalBitmap != null) {
            internalBitmap.recycle();
            internalBitmap = null;
        }
        internalCanvas = null;
    }

    /**
     * Paints the last blurred frame; skipped while that frame is being drawn, since the target
     * usually contains the blur view itself.
     */
    @Override
    public void drawBlur(Canvas canvas) {
        if (!enabled || rendering || internalBitmap == null) {
            return;
        }
        canvas.save();
        // Scaling by the same factor stretches the shrunk bitmap back over the whole view, and the
        // filtering paint smooths the enlarged pixels.
        canvas.scale(scale, scale);
        canvas.drawBitmap(internalBitmap, 0f, 0f, bitmapPaint);
        canvas.restore();
        if (applyNoise && noisePaint != null) {
            // Drawn after restore, in the view's own size; the 64-pixel tile repeats across it.
            canvas.drawRect(0f, 0f, blurView.getWidth(), blurView.getHeight(), noisePaint);
        }
        // A colour of 0 is fully transparent, so drawing it would change nothing.
        if (overlayColor != 0) {
            canvas.drawColor(overlayColor);
        }
    }

    /**
     * Makes the shrunk bitmap for the blur view's current size; nothing while it has no size.
     */
    @Override
    public void updateSize() {
        int width = blurView.getMeasuredWidth();
        int height = blurView.getMeasuredHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Clamped to at least 1 so the bitmap is never larger than the view. For a 1080 by 2340
        // view and a factor of 8, the bitmap is 135 by 293, since 292.5 rounds up.
        scale = Math.max(1f, algorithm.scaleFactor());
        int scaledWidth = Math.max(1, (int) Math.ceil(width / scale));
        int scaledHeight = Math.max(1, (int) Math.ceil(height / scale));
        if (internalBitmap != null) {
            internalBitmap.recycle();
        }
        internalBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, algorithm.getSupportedBitmapConfig());
        internalCanvas = new Canvas(internalBitmap);
        updateBlur();
    }

    private void updateBlur() {
        if (!enabled || internalCanvas == null) {
            return;
        }
        rendering = true;
        try {
            // Cleared to transparent so areas the target leaves empty do not keep the previous
            // frame.
            internalBitmap.eraseColor(0);
            blurView.getLocationOnScreen(blurViewLocation);
            target.getLocationOnScreen(targetLocation);
            internalCanvas.save();
            // The target is drawn shifted so that its part behind the blur view lands at 0,0.
            internalCanvas.scale(1f / scale, 1f / scale);
            // At scale 1, with the target at screen y 0 and the blur view at y 300, the target is
            // shifted up 300, so its row 300 lands on the bitmap's top row. With a larger scale
            // the shift is given in full-size pixels and shrunk along with the rest.
            internalCanvas.translate(targetLocation[0] - blurViewLocation[0], targetLocation[1] - blurViewLocation[1]);
            target.draw(internalCanvas);
            internalCanvas.restore();
            // The radius shrinks with the bitmap: 16 at scale 8 becomes 2 bitmap pixels. If the
            // algorithm returns a different bitmap, it is copied back so drawBlur always reads
            // internalBitmap.
            Bitmap blurred = algorithm.blur(internalBitmap, radius / scale);
            if (blurred != internalBitmap) {
                internalCanvas.drawBitmap(blurred, 0f, 0f, null);
            }
        } finally {
            // Reset in finally, so an exception while drawing cannot leave both the listener and
            // drawBlur stopped for good.
            rendering = false;
        }
        blurView.invalidate();
    }

    private static Bitmap makeNoise() {
        // A fixed seed gives the same grey grain on every call. Each pixel is opaque, with equal
        // red, green and blue.
        Random random = new Random(NOISE_SIZE);
        int[] colors = new int[NOISE_SIZE * NOISE_SIZE];
        for (int i = 0; i < colors.length; i++) {
            int v = random.nextInt(256);
            colors[i] = 0xff000000 | (v << 16) | (v << 8) | v;
        }
        return Bitmap.createBitmap(colors, NOISE_SIZE, NOISE_SIZE, Bitmap.Config.ARGB_8888);
    }
}
