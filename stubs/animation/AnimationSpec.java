// Stand-in for lottie's composition (LottieComposition, named animation.AnimationSpec in this tree; library not served here): the frame range and rate of one animation.
package animation;

public class AnimationSpec {
    private final float startFrame;
    private final float endFrame;
    private final float frameRate;

    public AnimationSpec(float startFrame, float endFrame, float frameRate) {
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.frameRate = frameRate;
    }

    public float getStartFrame() {
        return startFrame;
    }

    public float getEndFrame() {
        return endFrame;
    }

    public float getFrameRate() {
        return frameRate;
    }

    /**
     * Length in frames.
     */
    public float getDuration() {
        return endFrame - startFrame;
    }

    /**
     * Length in milliseconds at the animation's frame rate.
     */
    public long getDurationMillis() {
        return frameRate > 0 ? (long) (getDuration() / frameRate * 1000f) : 0L;
    }

    @Override
    public String toString() {
        return "AnimationSpec{startFrame=" + startFrame + ", endFrame=" + endFrame + ", frameRate=" + frameRate + '}';
    }
}
