/*
 * Draws a bright band that sweeps across a text view's glyphs. Each layout rebuilds a horizontal
 * gradient as wide as the view, transparent at both ends and opaque in the middle. An endless
 * two-second animator slides it from one width left to one width right by translating the shader's
 * local matrix. In render mode 0, onDraw paints the text normally and then paints it again through
 * the gradient, but only while the animator runs. In any other mode the gradient stays on the
 * paint, so the text is drawn only through it.
 */
package miuix.colorful.texteffect;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

public class TextSweepEffectView extends AppCompatTextView {

    /**
     * The edge stops start as transparent white; setSweepColor keeps them transparent copies of
     * the middle color.
     */
    private int[] sweepColors =               {0x00FFFFFF,     0xFFFFFFFF,       0x00FFFFFF};
    private float[] sweepPositions =           {0.0f,          0.5f,            1.0f       };
    /**
     * Offset in view widths, running from -1 to 1.
     */
    private float animationValue = 0f;

    Matrix shaderMatrix = new Matrix();
    LinearGradient shader = null;

    private ValueAnimator animator = null;

    /**
     * The posted start in setSweepRunning checks this, so a stop that arrives first cancels the
     * pending start.
     */
    private boolean sweepRunning = false;

    /**
     * Mode 0 adds the gradient in a second draw pass; any other value keeps it on the paint.
     */
    private int renderMode = 0;

    public TextSweepEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Dropping the animator makes the next start build a fresh one; invalidate redraws the text
     * without the band.
     */
    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
            animator = null;
        }
        invalidate();
    }

    private void startAnimation() {
        if (animator == null) {
            animator = ValueAnimator.ofFloat(-1f, 1f).setDuration(2000);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    animationValue = (float) animation.getAnimatedValue();
                    // With a width of 200, the offset moves from -200 to 200, so the band centre
                    // (at 100 in gradient space) travels from -100 to 300 and starts and ends off
                    // the text.
                    shaderMatrix.setTranslate(animationValue * getWidth(), 0f);
                    shader.setLocalMatrix(shaderMatrix);
                    invalidate();
                }
            });
        }
        animator.start();
    }

    private void updateShader(int w) {
        if (w < 0) w = 0;

        shader = new LinearGradient(0, 0, w, 0,
                sweepColors, sweepPositions, Shader.TileMode.CLAMP);
        // Starts the band fully left of the text, matching the animator's first value of -1.
        shaderMatrix.setTranslate(-w, 0f);
        shader.setLocalMatrix(shaderMatrix);

        // In mode 0 the paint keeps no shader; onDraw attaches it only for the overlay pass.
        if (renderMode == 1)
            getPaint().setShader(shader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (renderMode == 0) {
            if (animator != null && animator.isRunning()) {
                getPaint().setShader(shader);
                // The second pass draws the same text through the band; clearing the shader
                // afterwards keeps later plain draws unaffected.
                super.onDraw(canvas);
                getPaint().setShader(null);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancels the animator without releasing it, so reattaching resumes the sweep.
        if (animator != null && !animator.isStarted())
            animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null)
            animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The gradient is rebuilt on every layout so its width tracks the view.
        updateShader(right - left);
    }

    public void setRenderMode(int mode) {
        if (renderMode != mode) {
            renderMode = mode;
            if (renderMode == 0) {
                getPaint().setShader(null);
            } else {
                // With no shader yet, the new mode is still stored; updateShader applies it at the
                // next layout.
                if (shader == null) return;
                getPaint().setShader(shader);
            }
        }
    }

    public void setSweepColor(int color) {
        // Edge stops use the same color with zero alpha
        int colorA = (0x00FFFFFF) & color;

        for (int i = 0; i < sweepColors.length; i++) {
            if (i == 0 || i == sweepColors.length - 1)
                sweepColors[i] = colorA;
            else
                sweepColors[i] = color;
        }
        // Before the first layout there is nothing to rebuild; onLayout will use the new colors.
        if (shader != null) {
            updateShader(getWidth());
            invalidate();
        }
    }

    public void setSweepRunning(boolean running) {
        sweepRunning = running;
        if (running) {
            // A zero size means no layout yet, so the start is posted and builds the shader itself
            // if none exists by then.
            if (getWidth() == 0 || getHeight() == 0) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!sweepRunning)
                            return;
                        if (shader == null)
                            updateShader(getWidth());
                        startAnimation();
                    }
                });
            } else
                startAnimation();
        }
        else
            cancelAnimation();
    }

}
