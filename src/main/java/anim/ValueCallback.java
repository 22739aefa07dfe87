/*
 * Supplies the value for an animated property. getInterpolatedValue packs the frame, value and
 * progress arguments into one reused MimeTypeUtil and hands the result of set to getValue.
 * Subclasses can override getValue; this base version ignores its argument and returns the fixed
 * value.
 */
package anim;

import keyframes.KeyframeHolder;

public class ValueCallback {
    private KeyframeHolder keyframe;
    private final MimeTypeUtil valueHelper = new MimeTypeUtil();
    protected Object value;

    public final Object getInterpolatedValue(float startFrame, float endFrame, Object startValue, Object endValue, float keyframeProgress, float interpolatedProgress, float overallProgress) {
        return getValue(this.valueHelper.set(startFrame, endFrame, startValue, endValue, keyframeProgress, interpolatedProgress, overallProgress));
    }

    public Object getValue(MimeTypeUtil valueRange) {
        return this.value;
    }

    public final void setKeyframe(KeyframeHolder keyframeHolder) {
        this.keyframe = keyframeHolder;
    }

    public ValueCallback(Object value) {
        this.value = value;
    }
}
