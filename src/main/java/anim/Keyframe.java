/*
 * Holds one segment of an animated value: start and end values, start and end frames, and either
 * one interpolator or separate x and y interpolators. The owning AnimationSpec supplies a start
 * frame and a duration, which turn the frames into progress fractions. These fractions are
 * computed on first use and cached, and containsFrame tests against them to find which segment
 * covers a given overall progress. The typed getters unbox the stored values once and cache them,
 * using fixed sentinel values to mark them as not yet read. A keyframe built from a single value
 * has no spec and always spans progress 0 to 1.
 */
package anim;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import animation.AnimationSpec;

public class Keyframe {
    /**
     * Null only for the single-value constructor; the progress getters then return the fixed
     * bounds 0 and 1 without reading any frame.
     */
    private final AnimationSpec animation;
    // Sentinel values mark the cached values below as not yet computed.
    private float endProgress = Float.MIN_VALUE;
    private float endValueFloat = -3987645.8f;
    private int endValueInt = 784923401;
    public final Interpolator interpolator;
    public PointF endPoint = null;
    /**
     * May be null, which makes the segment run to progress 1.
     */
    public Float endFrame;
    public final Interpolator xInterpolator;
    public final Interpolator yInterpolator;

    private float startProgress = Float.MIN_VALUE;
    public PointF startPoint = null;
    public final Object startValue;
    public final float startFrame;
    private float startValueFloat = -3987645.8f;
    private int startValueInt = 784923401;
    public Object endValue;

    @Override
    public String toString() {
        return "Keyframe{startValue=" + this.startValue + ", endValue=" + this.endValue + ", startFrame=" + this.startFrame + ", endFrame=" + this.endFrame + ", interpolator=" + this.interpolator + '}';
    }

    public Keyframe(AnimationSpec animationSpec, Object startValue, Object endValue, Interpolator interpolator, float startFrame, Float endFrame) {
        this.animation = animationSpec;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.xInterpolator = null;
        this.yInterpolator = null;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public Keyframe(AnimationSpec animationSpec, Object startValue, Object endValue, Interpolator xInterpolator, Interpolator yInterpolator, float startFrame, Float endFrame) {
        this.animation = animationSpec;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = null;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * Static keyframe: start and end value are the same object, there are no interpolators, and
     * the frame bounds are Float.MIN_VALUE and Float.MAX_VALUE. Progress still reports 0 to 1
     * because the spec is null.
     */
    public Keyframe(Object value) {
        this.animation = null;
        this.startValue = value;
        this.endValue = value;
        this.interpolator = null;
        this.xInterpolator = null;
        this.yInterpolator = null;
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    /**
     * Half-open range: the start progress is included and the end progress is not, so two adjacent
     * keyframes sharing a boundary never both claim it.
     */
    public boolean containsFrame(float progress) {
        return progress >= getStartProgress() && progress < getEndProgress();
    }

    public float getEndProgress() {
        if (this.animation == null) {
            return 1.0f;
        }
        if (this.endProgress == Float.MIN_VALUE) {
            if (this.endFrame == null) {
                this.endProgress = 1.0f;
            } else {
                // The end adds the segment length, divided by the spec duration, to the start.
                // Example: startFrame 30, spec start frame 10 and duration 40 give a start of 0.5;
                // endFrame 50 adds 20 / 40 for an end of 1.0.
                this.endProgress = getStartProgress() + ((this.endFrame - this.startFrame) / this.animation.getDuration());
            }
        }
        return this.endProgress;
    }

    /**
     * endValue must hold a Float, or the cast throws ClassCastException; the unboxed value is
     * cached after the first call.
     */
    public float getEndValueFloat() {
        if (this.endValueFloat == -3987645.8f) {
            this.endValueFloat = (float) this.endValue;
        }
        return this.endValueFloat;
    }

    /**
     * Same caching as getEndValueFloat, but endValue must hold an Integer.
     */
    public int getEndValueInt() {
        if (this.endValueInt == 784923401) {
            this.endValueInt = (int) this.endValue;
        }
        return this.endValueInt;
    }

    public float getStartProgress() {
        AnimationSpec animationSpec = this.animation;
        if (animationSpec == null) {
            return 0.0f;
        }
        if (this.startProgress == Float.MIN_VALUE) {
            // Measured from the spec's start frame, so a keyframe at the spec's first frame starts
            // at progress 0.
            this.startProgress = (this.startFrame - animationSpec.getStartFrame()) / this.animation.getDuration();
        }
        return this.startProgress;
    }

    public float getStartValueFloat() {
        if (this.startValueFloat == -3987645.8f) {
            this.startValueFloat = (float) this.startValue;
        }
        return this.startValueFloat;
    }

    public int getStartValueInt() {
        if (this.startValueInt == 784923401) {
            this.startValueInt = (int) this.startValue;
        }
        return this.startValueInt;
    }

    /**
     * True for the single-value constructor and whenever every interpolator argument passed in was
     * null.
     */
    public boolean hasNoInterpolators() {
        return this.interpolator == null && this.xInterpolator == null && this.yInterpolator == null;
    }

    /**
     * Lets subclasses set the single interpolator and the x and y pair together; each public
     * constructor leaves one side null.
     */
    protected Keyframe(AnimationSpec animationSpec, Object startValue, Object endValue, Interpolator interpolator, Interpolator xInterpolator, Interpolator yInterpolator, float startFrame, Float endFrame) {
        this.animation = animationSpec;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }
}
