package anim;

/**
 * Frame information handed to a ValueCallback: the keyframe's frame range and end values, and
 * how far the animation is inside the keyframe (linear and interpolated) and overall. One
 * instance is refilled for every frame, so callers must not keep it.
 */
public class MimeTypeUtil {
    private float startFrame;
    private float endFrame;
    private Object startValue;
    private Object endValue;
    private float linearKeyframeProgress;
    private float interpolatedKeyframeProgress;
    private float overallProgress;

    public MimeTypeUtil set(float startFrame, float endFrame, Object startValue, Object endValue,
                            float linearKeyframeProgress, float interpolatedKeyframeProgress, float overallProgress) {
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.startValue = startValue;
        this.endValue = endValue;
        this.linearKeyframeProgress = linearKeyframeProgress;
        this.interpolatedKeyframeProgress = interpolatedKeyframeProgress;
        this.overallProgress = overallProgress;
        return this;
    }

    public float getStartFrame() {
        return this.startFrame;
    }

    public float getEndFrame() {
        return this.endFrame;
    }

    public Object getStartValue() {
        return this.startValue;
    }

    public Object getEndValue() {
        return this.endValue;
    }

    public float getLinearKeyframeProgress() {
        return this.linearKeyframeProgress;
    }

    public float getInterpolatedKeyframeProgress() {
        return this.interpolatedKeyframeProgress;
    }

    public float getOverallProgress() {
        return this.overallProgress;
    }
}
