// Stand-in for lottie's keyframe animation (BaseKeyframeAnimation, named keyframes.KeyframeHolder in this tree; library not served here): holds the progress its value callbacks are read at.
package keyframes;

public class KeyframeHolder {
    private float progress;

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
    }

    public float getProgress() {
        return progress;
    }
}
